/*
 * Eager snapshot for an in-order value map: it keeps the map given by the factory, and populate
 * loads values from its source into that map through loadValues.
 */
package com.soldanor.dispatch;

import com.soldanor.subscription.ItemKey;
import com.soldanor.interfaces.metadata.Mode;

import java.util.HashMap;

final class MapItemSnapshot extends ItemSnapshot {
    
    MapItemSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, 
            HashMap items, SnapshotContext context) {
        
        // A null loader is passed, so values arrive only through populate.
        super(itemKey, ts, satisfied, mode, items, context, null);
    }
    
    @Override
    public void populate(boolean ref) {
        loadValues(ItemSnapshot.getItems(this), getSource(), ref);
    }
}
