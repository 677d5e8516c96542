package io.h4l.huddersfield.library;

public final class R {

	public static final class styleable {

		public static final int[] CheckableDelegator = new int[] { 0x7f010002 };

		public static final int[] TextOnlyButton = new int[] { 0x7f010000,
				0x7f010001 };

	}

}
