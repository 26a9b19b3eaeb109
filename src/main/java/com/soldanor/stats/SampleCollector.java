package com.soldanor.stats;

/** The bucket that the Load bean's extra-time trackers read: the extra milliseconds reported. */
public class SampleCollector extends StatsBucket {
}
