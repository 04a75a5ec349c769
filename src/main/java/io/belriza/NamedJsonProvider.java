/*
 * Declares a contract for types that supply both a name and a JSONObject form.
 */
package io.belriza;

import org.json.JSONObject;

interface NamedJsonProvider {
    
    String getName();
    
    JSONObject toJson();
    
}
