package com.mivorio.dev137436.app382229;

	/**
	 * Callback for one track-info request; it keeps the activity and the item it asked about.
	 */
	final class Radio84291$15 implements TrackInfoFetcher.PlaylistCallback {
		final Radio84291 radio;
		final AudioItem item;

		Radio84291$15(Radio84291 activity, AudioItem audioItem) {
			radio = activity;
			item = audioItem;
		}

		@Override
		public final void onInfo(ShoutcastInfo si) {
			// Passes the fetched info back to the activity together with the item that was
			// requested.
			Radio84291.access$2900(radio, item, si);
		}

		// Only these two error codes keep their message for later display.
		@Override
		public final void onError(String s, int i) {
			switch(i) {
			default:
				break;
			case -3:
			case -1:
				radio.trackInfoError = s;
				break;
			}
		}
	}
