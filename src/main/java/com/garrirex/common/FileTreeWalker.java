/*
 * Walks a file tree depth-first and counts how many regular files the subclass's onFile accepts.
 * traverse is the public entry: it recurses through _traverse, adding 1 for each file where onFile
 * returns true. Throwing TraverseException from onFile aborts the whole walk, and traverse then
 * returns -1 instead of a partial count.
 */
package com.garrirex.common;

import java.io.File;

public abstract class FileTreeWalker {
	
	@SuppressWarnings("serial")
	public final class TraverseException extends Throwable {}
	
	public abstract boolean onFile(final File param) throws TraverseException;
	
	/**
	 * Any TraverseException from any depth ends up here, so callers see either the full count or
	 * -1, never a partial sum.
	 */
	public final int traverse(final File param) {
		
		try {
			return _traverse(param);
		} catch (TraverseException e) {
			return -1;
		}
	}
	
	private final int _traverse(final File param) throws TraverseException {
		
		if(param.isDirectory()) {
			
			// listFiles gives null when the directory cannot be listed, and that branch counts as
			// zero files.
			final File[] list = param.listFiles();			
			if(list == null) {
				return 0;
			} else {
				int count = 0;							
				// Example: a directory holding a.txt, b.txt and an empty subfolder, with onFile
				// accepting only a.txt, gives 1 + 0 + 0 = 1.
				for(int i = 0; i < list.length; i++) {
					count+= _traverse(list[i]);
				}				
				return count;
			}			
		} else {			
			return onFile(param) ? 1 : 0;			
		}		
	}	
}
