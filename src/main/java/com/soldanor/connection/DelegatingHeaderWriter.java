/*
 * A header writer that hands both header filling and the applicability check to a wrapped writer,
 * passing null as the superclass's second argument.
 */
package com.soldanor.connection;

class DelegatingHeaderWriter extends HeaderWriter {
	
	final HeaderWriter delegate;
	final  LoggerFactory owner;
	
	DelegatingHeaderWriter(final  LoggerFactory owner, HeaderWriter delegate) {
		super(owner, null);
		
		this.owner = owner;
		this.delegate = delegate;
	}
	
  
	@Override
	protected void fillHeader(HeaderBuilder headerFiller) {
		delegate.fillHeader(headerFiller);
	}
	
  
	@Override
	protected boolean isApplicable() {
		return delegate.isApplicable();
	}
}
