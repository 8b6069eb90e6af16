package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

/**
 * Wrapper for {@code android.view.inputmethod.InputContentInfo} class to be reusable
 * to old Android devices.
 */
public final class InputContentHolder {

	/**
	 * Used below API 25, where InputContentInfo does not exist; it only holds the three values it
	 * was given.
	 */
	private static final class LegacyInputContent implements InputContent {

		private final Uri contentUri;
		private final ClipDescription description;
		private final Uri linkUri;

		LegacyInputContent(Uri contentUri, ClipDescription description, Uri linkUri) {
			this.contentUri = contentUri;
			this.description = description;
			this.linkUri = linkUri;
		}

		@Override
		public Uri getContentUri() {
			return contentUri;
		}

		/**
		 * There is no platform object to grant access through below API 25, so this call has no
		 * effect.
		 */
		@Override
		public void requestPermission() {
			// do nothing.
		}

		@Override
		public Uri getLinkUri() {
			return linkUri;
		}

		@Override
		public ClipDescription getDescription() {
			return description;
		}

		/**
		 * Returns null so callers of unwrap() see that no platform object exists on old devices.
		 */
		@Override
		public Object unwrap() {
			return null;
		}
	}

	/**
	 * A wrapper class for {@code android.view.inputmethod.InputContentInfo}.
	 */
	private static final class InputContentInfoApi25 implements InputContent {

		final InputContentInfo info;

		/**
		 * Takes Object so wrap() never names InputContentInfo; an argument of any other type fails
		 * here with ClassCastException.
		 */
		InputContentInfoApi25(Object object) {
			info = (InputContentInfo)object;
		}

		InputContentInfoApi25(Uri contentUri, ClipDescription description, Uri linkUri) {
			info = new InputContentInfo(contentUri, description, linkUri);
		}

		@Override
		public Uri getContentUri() {
			return info.getContentUri();
		}

		@Override
		public void requestPermission() {
			info.requestPermission();
		}

		@Override
		public Uri getLinkUri() {
			return info.getLinkUri();
		}

		@Override
		public ClipDescription getDescription() {
			return info.getDescription();
		}

		@Override
		public Object unwrap() {
			return info;
		}
	}

	/**
	 * The surface shared by both variants; every public method of the holder delegates to impl.
	 */
	private interface InputContent {

		Uri getContentUri();

		void requestPermission();

		Uri getLinkUri();

		ClipDescription getDescription();

		Object unwrap();
	}

	private final InputContent impl;

	/**
	 * Constructor.
	 */
	public InputContentHolder(Uri contentUri, ClipDescription description, Uri linkUri) {
		// N_MR1 is API 25, the first level that has InputContentInfo.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			impl = new InputContentInfoApi25(contentUri, description, linkUri);
		}else {
			impl = new LegacyInputContent(contentUri, description, linkUri);
		}
	}

	/**
	 * Wraps {@code android.view.inputmethod.InputContentInfo}.
	 * @param obj an instance of {@code android.view.inputmethod.InputContentInfo}.
	 * @return {@link InputContentHolder} object that wraps given android.view.inputmethod.InputContentInfo object.
	 * Note that this is {@code null} if the given object is {@code null} or the current OS is older
	 * than API level 25.
	 */
	public static InputContentHolder wrap(Object obj) {
		if(obj==null) {
			return null;
		}
		// Checked before the cast so the InputContentInfo class is never touched on an older OS.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N_MR1) {
			return null;
		}
		return new InputContentHolder(new InputContentInfoApi25(obj));
	}

	private InputContentHolder(InputContent impl) {
		this.impl = impl;
	}

	public Uri getContentUri() {
		return impl.getContentUri();
	}

	public ClipDescription getDescription() {
		return impl.getDescription();
	}

	public Uri getLinkUri() {
		return impl.getLinkUri();
	}

	public void requestPermission() {
		impl.requestPermission();
	}

	/**
	 * Unwraps original instance of {@code android.view.inputmethod.InputContentInfo} if exists.
	 * @return an instance of {@code android.view.inputmethod.InputContentInfo} if available, otherwise {@code null}.
	 */
	public Object unwrap() {
		return impl.unwrap();
	}
}
