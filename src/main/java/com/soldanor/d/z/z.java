package com.soldanor.d.z;

/** Holds the assertion status of class f. */
class z {
	
	  static final boolean X = !f.class.desiredAssertionStatus();

}
