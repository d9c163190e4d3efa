/*
 * HashMap filled from alternating key and value arguments; a non-String key or an odd count
 * throws.
 */
package miv.mobicamcloud.collections;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {

    public ParamMap() {
    }

    public ParamMap( Object... keyVals) {
        for(int i = 0; i < keyVals.length; i += 2)
            super.put((String)keyVals[i], keyVals[i + 1]);
    }
}
