/*
 * An empty marker interface that declares no methods or constants.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

public interface LogografosDLL {

}
