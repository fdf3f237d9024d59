// Stand-in for a theme pack: the content provider that a theme pack (another app, package P)
// declares with the authority P.providers.themeprovider. It serves one pack from a folder:
// - the folder is the provider's meta-data "folder" (ProviderInfo.metaData, as a manifest's
//   <meta-data android:name="folder" android:value="/path"/> would give it);
// - update answers the pack's version: the whole number in the folder's file named "version";
//   a folder without that file is a pack that predates versions, whose update fails
//   (UnsupportedOperationException);
// - openAssetFile(uri) opens the folder's file named by the uri's path (ResourceManager passes
//   bare names such as "clock.xml", "bg_clock.png", "font.ttf", "wallpaper.jpg");
// - delete answers as a provider with no rows does: 0. The other members do nothing.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ThemePackProvider extends ContentProvider {

	private File folder;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		folder = new File(info.metaData.getString("folder"));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The pack's version, read from the folder's file "version". */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		File version = new File(folder, "version");
		if (!version.isFile())
			throw new UnsupportedOperationException("this pack has no version");
		try {
			return Integer.parseInt(new String(Files.readAllBytes(version.toPath()), StandardCharsets.US_ASCII).trim());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(folder, uri.getPath());
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
}
