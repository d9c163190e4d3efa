/*
 * LinkedList of Objects whose varargs constructor appends the arguments in order.
 */
package miv.mobicamcloud.collections;

import java.util.LinkedList;

public class ObjectList extends LinkedList<Object> {

    public ObjectList() {
    }

    public ObjectList(Object... keyVals) {
        for(int i = 0; i < keyVals.length; i++) {
            super.add(keyVals[i]);
        }
    }

}
