package com.cyvitix.playgames;

public final class R {
	private R() {
	}

	public final static class string {
		private string() {
		}

		public static int app_id = 2131492870;
		public static int package_name = 2131492898;
	}
}
