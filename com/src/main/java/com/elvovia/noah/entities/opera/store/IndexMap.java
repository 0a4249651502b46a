/*
 * Insertion-ordered map from an index name to its index, so iteration follows creation order.
 */
package com.elvovia.noah.entities.opera.store;

import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

import java.util.LinkedHashMap;

class IndexMap extends LinkedHashMap<String, OperaEntityIndex>
{
    private static final long serialVersionUID = -2218334318004799492L;
    
}
