/*
 * Supplies a PAC script read from a local file: the constructor opens the file, and
 * getScriptContent reads it line by line into one string.
 */
package com.soldanor.proxy;

import com.github.markusbernhardt.proxy.selector.pac.PacScriptSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PacFileScriptSource implements PacScriptSource {
	  private FileReader reader;

	  /**
	   * Creates a  {@link PacFileScriptSource} object instance.
	   * 
	   * @param pacFile
	   *            The PAC file from which to load the script is returned.
	   */
	  public PacFileScriptSource(File pacFile) throws IOException {
	    // Opening the file here means a missing file fails in the constructor, as
	    // FileNotFoundException, not when the script is requested.
	    reader = new FileReader(pacFile);
	  }

	  /** {@inheritDoc} */
	  @Override
	  public String getScriptContent() throws IOException {
	    try {
		      BufferedReader br = new BufferedReader(reader);
		      String all = "";
		      String content = null;
		      while(true) {
		    	  content = br.readLine();
		    	  if (content == null) {
		    		  break;
		    	  }
		    	  // readLine drops line terminators, so lines are joined with nothing between
		    	  // them; lines "a" and "b" give "ab".
		    	  all += content;
		      }

		      return all;
	    } catch (FileNotFoundException e) {
	      throw new IOException(e);
	    }
	  }

	  /** {@inheritDoc} */
	  @Override
	  public boolean isScriptValid() {
	    return true;
	  }
}
