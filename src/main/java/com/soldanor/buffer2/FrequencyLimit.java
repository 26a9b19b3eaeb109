package com.soldanor.buffer2;

import com.soldanor.api.SubscriptionParams;

/**
 * An object of this class represents a frequency limit specification for a
 * subscription. The value is intended to be assigned to a final field and
 * hence is final.
 * 
 * <p>
 * Real frequency limits are represented with non-negative float values, where
 * 0 stands for the "unlimited" case. A negative value means that no limit was
 * specified.
 * 
 *
 */
public final class FrequencyLimit {

  /**
   * The floating value is the converted maximum frequency if one is specified,
   * 0 if the "unlimited" case is applied and negative if no limit is given.
   */
  public final float value;

  /*
   * Initialize the instance field: the converted maximum frequency if given,
   * 0.0 for the "unlimited" case and -1.0 otherwise.
   * 
   * @param u
   *          The subscription parameters.
   */
  public FrequencyLimit(SubscriptionParams u) {
    Double d;
    if ((d = u.getMaxFrequency()) != null) {
      value = Settings.toFrequency(d);
    } else if (u.isUnlimited()) {
      value = 0.0f;
    } else {
      value = -1.0f;
    }
  }

  /*
   * Default constructor, for unlimited filters.
   */
  public FrequencyLimit() {
    value = 0.0f;
  }

  /*
   * Constructor for a given limit.
   * 
   * @param limit
   *          The limit, expressed as a double.
   */
  public FrequencyLimit(double limit) {
    value = Settings.toFrequency(limit);
  }

  /**
   * Choose between this limit and a given one.
   * 
   * @param def
   *          The other limit.
   * 
   * @return If def has a negative value (meaning no explicit frequency limit
   *         has been specified) then this object is returned; otherwise, def.
   */
  public FrequencyLimit withFallback(FrequencyLimit def) {
    return def.value < 0.0f ? this : def;
  }
}
