package com.zenlatec.classes;

/**
 * Gives every screen access to Main's tab strip, so that a tab can show a count on its own badge.
 * Main hands the strip over with init once its tabs are built; until then getInstance returns
 * null.
 */
public class BadgeTabManager {

	private static BadgeTabManager instance;

	private final BadgeTabWidget badgeTabWidget;

	private BadgeTabManager(BadgeTabWidget badgeTabWidget) {
		this.badgeTabWidget = badgeTabWidget;
	}

	public static void init(BadgeTabWidget badgeTabWidget) {
		instance = new BadgeTabManager(badgeTabWidget);
	}

	public static BadgeTabManager getInstance() {
		return instance;
	}

	// Same argument order as BadgeTabWidget: the count first, then the tab index.
	public void setBadgeAtIndex(int num, int index) {
		badgeTabWidget.setBadgeAtIndex(num, index);
	}
}
