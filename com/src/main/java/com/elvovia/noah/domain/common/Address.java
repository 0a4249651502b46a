/*
 * Declares the contract for a physical address entity. It holds text fields for city, street,
 * number, fax and two telephone numbers, and links to a type, a zip code and a country entity.
 * Text reads need no context, while every setter takes a NoahContext and may throw NoahException,
 * so a caller must hold a context to change an address.
 */
package com.elvovia.noah.domain.common;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.address.AddressType;
import com.elvovia.noah.domain.common.address.Country;
import com.elvovia.noah.domain.common.address.ZipCode;
import com.elvovia.noah.entities.Entity;

/**
 * A physical address.
 */
public interface Address extends Entity
{
    String getDescription();

    /**
     * The type, zip code and country getters return related entities, so unlike the text getters
     * they take a context and may fail.
     */
    AddressType getType( NoahContext ctx ) throws NoahException;

    String getCity();

    String getStreetName();

    String getStreetNo();

    ZipCode getZipCode( NoahContext ctx ) throws NoahException;

    Country getCountry( NoahContext ctx ) throws NoahException;

    String getFaxNo();

    String getTelNo1();

    String getTelNo2();

    void setDescription( NoahContext ctx, String description) throws NoahException;

    void setType( NoahContext ctx, AddressType type ) throws NoahException;

    void setCity( NoahContext ctx, String city ) throws NoahException;

    void setStreetName( NoahContext ctx, String streetName ) throws NoahException;

    void setStreetNo( NoahContext ctx, String streetNo ) throws NoahException;

    void setZipCode( NoahContext ctx, ZipCode zipCode ) throws NoahException;

    void setCountry( NoahContext ctx, Country country ) throws NoahException;

    void setFaxNo( NoahContext ctx, String faxNo ) throws NoahException;

    void setTelNo1( NoahContext ctx, String telNo ) throws NoahException;

    void setTelNo2( NoahContext ctx, String telNo ) throws NoahException;

}
