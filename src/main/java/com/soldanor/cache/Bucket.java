package com.soldanor.cache;

import java.util.concurrent.ConcurrentLinkedQueue;

class Bucket<T> {
    
    private ConcurrentLinkedQueue<T> items;
    
    Bucket() { 
        items = new ConcurrentLinkedQueue<T>(); 
    }

    /**
     * Push T 
     */
    public void push(T el) { 
        items.add(el); 
    }

    /**
     * Pop T or null if none exists
     */
    public T pop() { 
        return items.poll(); 
    }

    /**
     * Return the number of elements in the list. 
     * Warning: the size MAY NOT BE ACCURATE if there are concurrent
     * modifications to the list.
     */
    public int size() { 
        return items.size(); 
    }
}
