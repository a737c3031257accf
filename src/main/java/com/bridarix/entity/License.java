package com.bridarix.entity;

import com.bridarix.xml.Tag;

import java.util.Date;

/**
 * Read-only view of a domain license; encode writes it into a Tag supplied by the caller.
 */
public interface License {

	enum Type {
		PROFESSIONAL, DEVELOPER
	}
	
	Type getType();
	
	String getId();
	
	String getHolder();
	
	Date getNotBefore();
	
	Date getNotAfter();
	
	boolean isActive();
	
	boolean isFree();
	
	int getAllowedHosts();
	
	/**
	 * Encode this license into a Tag
	 * @param t the tag to encode into
	 */
	void encode(Tag t);
}
