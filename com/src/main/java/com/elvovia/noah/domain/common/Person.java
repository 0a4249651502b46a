/*
 * Declares a person entity holding name parts, a natural-person flag, identification and tax data
 * and a mobile number. It also links an identification type, a tax office and a collection of
 * addresses as entities. Plain text getters take no context, while the entity getters and every
 * setter take a NoahContext and may throw NoahException.
 */
package com.elvovia.noah.domain.common;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.commerce.TaxOffice;
import com.elvovia.noah.domain.common.person.IdentificationType;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * The person entity represents person instance with specific business data.
 */
public interface Person extends Entity
{
    String getFirstName();

    String getFatherName();

    String getLastName();

    /**
     * Unlike the first, father and last names, this has no setter in this interface.
     */
    String getFullName();

    boolean isNatural();

    IdentificationType getIdentificationType( NoahContext ctx ) throws NoahException;

    String getIdentitifationNo();

    String getTaxRegistryNo();

    TaxOffice getTaxOffice( NoahContext ctx ) throws NoahException;

    /**
     * Addresses come back as an EntityCollection and have no setter here, so this interface cannot
     * replace them.
     */
    EntityCollection getAddresses( NoahContext ctx ) throws NoahException;

    String getMobileTelNo();

    void setFirstName( NoahContext ctx, String firstName ) throws NoahException;

    void setFatherName( NoahContext ctx, String fatherName ) throws NoahException;

    void setLastName( NoahContext ctx, String lastName) throws NoahException;

    void setNatural( NoahContext ctx, boolean natural ) throws NoahException;

    void setTaxRegistryNo( NoahContext ctx, String taxRegistryNo ) throws NoahException;

    void setTaxOffice( NoahContext ctx, TaxOffice taxOffice ) throws NoahException;

    void setIdentificationType( NoahContext ctx, IdentificationType idType ) throws NoahException;

    void setIdentitifationNo( NoahContext ctx, String idNo ) throws NoahException;

    void setMobileTelNo( NoahContext ctx, String mobileTelNo ) throws NoahException;
}
