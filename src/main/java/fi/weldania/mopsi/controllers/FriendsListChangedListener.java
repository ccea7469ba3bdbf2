/*
 * Callbacks a friend-list view receives so its rows follow every move, insertion, full reset and
 * clearing of the list.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.data.UserInfo;

import java.util.Vector;

public interface FriendsListChangedListener{
	public void ItemPositionChanged(UserInfo userInfo,int oldPosition,int newPosition);
	public void ItemInsertedAt(UserInfo userInfo,int position);
	public void resetElements(Vector list);
	public void deleteElements();
}
