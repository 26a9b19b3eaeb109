/*
 * Each slot takes the next number from a static counter as its index and holds one child reference
 * per SlotType value.
 */
package com.soldanor.dispatch;

class IndexedSlot {
    public final int index;
    public final IndexedSlot[] slots;
    
    public IndexedSlot() {
        // Indices run 0, 1, 2 and so on in construction order, so getInstanceCount equals the next
        // index to be assigned.
        index = instanceCount++;
        slots = new IndexedSlot[SlotType.all().length];
    }
    
    private static int instanceCount = 0;
    
    static int getInstanceCount() {
        return instanceCount;
    }
}
