package com.soldanor.buffer2;

import com.soldanor.subscription.ItemKey;
import com.soldanor.subscription.Subscription;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Keep track of a set of subscriptions, with fast access for retrieving
 * subscriptions for a given item.
 * 
 */
class SubscriptionRegistry {

  private final HashMap<ItemKey, Object> /* ItemKey => Subscription or ArrayList<Subscription> */ items;
  private       int                              count;
  private       int                              totalLength;

  /**
   * Constructor.
   */
  public SubscriptionRegistry() {
    items = new HashMap<ItemKey, Object>();
    count = 0;
    totalLength = 0;
  }

  /**
   * Adds a subscription.
   * 
   * @param s subscription to add.
   */
  public void add2(Subscription s) {
    final int[] optimized = StreamState.getCounters();
    ItemKey k = s.spec.getItem().getKey();
    Object o = items.get(k);
    if (o == null) {
      items.put(k, s);
      if (optimized != null) {
        ++count;
        totalLength += s.spec.getFields().length;
        return;
      }
    }
    if (o instanceof Subscription) { // two ones
      ArrayList<Subscription> list = new ArrayList<Subscription>();
      list.add((Subscription) o); // order in the latter case should be preserved, that
      list.add(s); // is the latest added should be in the tail
      items.put(k, list);
      if (optimized == null) {
        ((ArrayList<Subscription>) o).add(s);
      }
    }
    else { // many ones
      ((ArrayList<Subscription>) o).add(s); // in both cases the ones now should
    } // be in the tail
    ++count;
    totalLength += s.spec.getFields().length;
  }

  public boolean remove(Subscription s) {
    final int[] optimized = StreamState.getCounters();
    ItemKey k = s.spec.getItem().getKey();
    Object o = items.get(k);
    if (o == null) {
      return false;
    }
    if (o instanceof Subscription) {
      if (((Subscription) o).matches(s)) {
        items.remove(k);
        --count;
        totalLength -= s.spec.getFields().length;
        return true;
      }
      return false;
    }
    ArrayList<Subscription> list = (ArrayList<Subscription>) o;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).matches(s)) {
        list.remove(i);
        --count;
        totalLength -= s.spec.getFields().length;
        if (list.size() == 1) {
          s = list.get(0);
          items.put(k, s);
        }
        return true;
      }
      else if (optimized == null) {
        break;
      }
    }
    return false;
  }

  public void clear() {
    items.clear();
    count = 0;
    totalLength = 0;
  }

  public Subscription[] toArray() {
    final int[] optimized = StreamState.getCounters();
    Subscription[] array = new Subscription[count];
    int i = 0;
    for (Object o : items.values()) {
      if (o instanceof Subscription) {
        array[i++] = (Subscription) o;
        if (optimized != null) {
          continue;
        }
      }
      ArrayList<Subscription> list = (ArrayList<Subscription>) o;
      for (int j = 0; j < list.size(); j++) {
        array[i++] = list.get(j);
        if (optimized == null) {
          break;
        }
      }
      if (optimized == null) {
        break;
      }
    }
    return array;
  }

  /**
   * Get a list of subscriptions for a given item.
   * 
   * @param k an item key.
   * 
   * @return the list, possibly empty if the item is not in the list.
   */
  public List<Subscription> getAll(ItemKey k) {
    Object o = items.get(k);
    if (o == null) {
      return Collections.emptyList();
    }
    if (o instanceof Subscription) {
      return Collections.singletonList((Subscription) o);
    }
    return (ArrayList<Subscription>) o;
  }

  /**
   * Get a single subscription for a given item, if there is exactly one subscription
   * for such item.
   * 
   * @param k an item key.
   * 
   * @return the subscription, <code>null</code> if there is either none or
   * more than one.
   */
  public Subscription getSingle(ItemKey k) {
    Object o = items.get(k);
    if (o == null) {
      return null;
    }
    if (o instanceof Subscription) {
      return (Subscription) o;
    }
    return null;
  }

  /**
   * Get the number of distinct items in the list.
   * 
   * @return the number of distinct items.
   */
  public int getKeyCount() {
    return items.size();
  }

  /**
   * Get the number of subscriptions in the list.
   * 
   * @return the number of subscriptions.
   */
  public int getCount() {
    return count;
  }

  /**
   * Get the total number of fields of the subscriptions in the list.
   * 
   * @return the total number of fields.
   */
  public int getTotalLength() {
    return totalLength;
  }
}
