package com.brameno.btskaraokealbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track is packaged in the app's assets under the playlist
 * folder; a stream track is a URL; a live track is a live stream URL.
 */
public class AudioItem implements Parcelable
{
	public enum Kind
	{
		ASSET, STREAM, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Kind kind = Kind.ASSET;

	private static final AudioItem EMPTY = new AudioItem();

	public AudioItem()
	{
	}

	/** The shared item that stands for no track; it matches no playlist item. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return kind == Kind.ASSET;
	}

	public boolean isDownloadable()
	{
		return kind == Kind.STREAM;
	}

	/** Any kind with a public URL can be shared; an asset has none. */
	public boolean isShareable()
	{
		return kind != Kind.ASSET;
	}

	public boolean isSameItem(AudioItem other)
	{
		return isSameItem(this, other);
	}

	/** Same kind, URL and title. Null matches nothing. */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return false;
		}
		return a.kind == b.kind && equal(a.url, b.url) && equal(a.title, b.title);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(kind.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.kind = Kind.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
