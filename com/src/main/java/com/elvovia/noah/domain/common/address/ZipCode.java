package com.elvovia.noah.domain.common.address;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

/**
 * The zip code entity represents zip code concept supported by an instance with specific business data.
 */
public interface ZipCode extends Entity
{
    String getCity();

    String getCode();

    /**
     * Unlike city and code, the country is read through a context and may throw NoahException.
     */
    Country getCountry( NoahContext ctx ) throws NoahException;

    // Setters
    void setCity( NoahContext ctx, String city ) throws NoahException;

    void setCode( NoahContext ctx, String code ) throws NoahException;

    void setCountry( NoahContext ctx, Country country ) throws NoahException;

}
