package com.mivorio.dev137436.app382229;

	final class Radio84291$16 implements MetadataCallback {
		final Radio84291 radio;
		final AudioItem item;

		Radio84291$16(Radio84291 activity, AudioItem audioItem) {
			radio = activity;
			item = audioItem;
		}

		/**
		 * Fills the track-info fields and shows dialog 2; a null result still shows the dialog
		 * with empty song, artist and album.
		 */
		@Override
		public final void onMetadata(TrackMetadata tm) {
			radio.removeDialog(3);
			Radio84291.access$5000(radio);
			radio.trackInfoTitle = item.title;
			if(tm != null) {
				radio.trackInfoSong = tm.song;
				radio.trackInfoArtist = tm.artist;
				radio.trackInfoAlbum = tm.album;
			} else{
				radio.trackInfoSong = "";
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
			}
			radio.trackInfoComment = "";
			radio.trackInfoUrl = item.url;
			Radio84291.access$4800(radio);
			// The ready flag is set only after every field is filled, just before the dialog
			// opens.
			radio.trackInfoReady = true;
			Radio84291.access$5200(radio);
			radio.showDialog(2);
		}
	}
