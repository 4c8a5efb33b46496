/*
 * Callback interface that receives an EmThing together with its list position.
 */
package com.lorritec.dao;

import com.lorritec.bean.EmThing;

public interface UpdateCallback {
	public void update(EmThing emThing, int position);
}
