package com.valbevan.fusionreactor.plugin.reports.internal.reports;

/**
 * Records which of the arrow images a report body refers to while it is built, so that only
 * those images are attached to the email. A new instance has no arrow in use.
 */
public class AttachmentFlags {

	private boolean upUsed = false;
	private boolean neutralUsed = false;
	private boolean downUsed = false;

	/**
	 * @return true once the body shows the "arrow-up" image
	 */
	public boolean isUpUsed() {
		return upUsed;
	}

	public void setUpUsed(boolean upUsed) {
		this.upUsed = upUsed;
	}

	/**
	 * @return true once the body shows the "arrow-neutral" image
	 */
	public boolean isNeutralUsed() {
		return neutralUsed;
	}

	public void setNeutralUsed(boolean neutralUsed) {
		this.neutralUsed = neutralUsed;
	}

	/**
	 * @return true once the body shows the "arrow-down" image
	 */
	public boolean isDownUsed() {
		return downUsed;
	}

	public void setDownUsed(boolean downUsed) {
		this.downUsed = downUsed;
	}
}
