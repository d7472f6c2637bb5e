package com.privavik.pulse.tools.delivery.admin.pages.users;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;

/**
 * Keys
 * 
 */
public interface UsersKeys extends ConsumedKeySet {

	/*
	 * Images
	 */
	
	@KeyMeta(name = "delivery.users.page.image")
	ImageKey USERS_PAGE_IMAGE = new ImageKey();

}
