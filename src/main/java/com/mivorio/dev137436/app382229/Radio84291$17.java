package com.mivorio.dev137436.app382229;

	final class Radio84291$17 implements Runnable {
		final Radio84291 radio;
		final AudioItem item;

		Radio84291$17(Radio84291 activity, AudioItem audioItem) {
			radio = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio84291.access$5000(radio);
			Radio84291.access$5200(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoSong = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoComment = "";
			radio.trackInfoUrl = item.url;
			Radio84291.access$4800(radio);
			radio.trackInfoReady = true;
			radio.showDialog(2);
		}
	}
