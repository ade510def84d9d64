/*
 * Tag actions by id: remove with a success result, or edit.
 */
package com.app.slh.Fragments;

public interface ITagList {
	public boolean removeTag(Long TagId);
    public void editTag(Long TagId);
}
