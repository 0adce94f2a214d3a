package com.mivorio.dev137436.app382229;

import android.widget.Toast;

	final class Radio84291$18 implements Runnable {
		final Radio84291 radio;

		Radio84291$18(Radio84291 activity) {
			radio = activity;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}
	}
