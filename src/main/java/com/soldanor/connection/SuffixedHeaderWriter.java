/*
 * A header writer that sets the context label when settings are present and appends a fixed suffix
 * to the builder's current description. It reports itself as always applicable.
 */
package com.soldanor.connection;

import com.soldanor.io.request.Context;

class SuffixedHeaderWriter extends HeaderWriter {
	
	final Context settings;
	final  LoggerFactory owner;
	/**
	 * Set once in the static initializer and shared by every instance.
	 */
	private static final String suffix;
	
	SuffixedHeaderWriter(final  LoggerFactory owner, Context settings) {
		super(owner, null);
		
		this.owner = owner;
		this.settings = settings;
	}
	
  
	@Override
	protected void fillHeader(HeaderBuilder headerFiller) {
		if (settings != null) headerFiller.setContextLabel(settings.label);
		// Appends on each call, so filling the same builder twice adds the suffix twice.
		headerFiller.setDescription(headerFiller.getDescription() + suffix);
	}
	
  
	@Override
	protected boolean isApplicable() {
		return true;
	}
	
	
	// Decodes the string constant.
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask = (index % 7) == 0 ? 90 : (index % 7) == 1 ? 85 : (index % 7) == 2 ? 21 : (index % 7) == 3 ? 44 : (index % 7) == 4 ? 89 : (index % 7) == 5 ? 87 : 5;
			chars[index] = (char) (chars[index] ^ (63 ^ mask));
			index++;
		}
		suffix = new String(chars).intern();
	}
}
