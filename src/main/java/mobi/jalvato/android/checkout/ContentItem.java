package mobi.jalvato.android.checkout;

import org.json.JSONObject;

/**
 * Content item data.
 */
public class ContentItem {

	protected String name       = "";
	protected String title      = "";
	protected String subtitle   = "";
	protected String previewUrl = "";
	protected String mediaUrl   = "";
	protected String videoUrl   = "";
	protected String audioUrl   = "";
	protected String plainText  = "";
	protected String html       = "";
	protected String footer;
	protected String category   = "";
	protected String author     = "";
	protected String rating     = "";
	protected String trailer    = "";
	protected String buyFlag    = "";
	protected String shareUrl   = "";
	protected String extra      = "";
	protected String copyright2 = "";
	protected String fileName   = "";
	protected String streamUrl  = "";
	protected String sortKey    = "";
	protected String copyright  = "";
	protected String genre      = "";
	protected String artist     = "";
	protected String duration   = "";
	protected String album      = "";
	protected String lyrics     = "";
	protected String image      = "";
	protected JSONObject json   = null;
	protected boolean active    = false;
	protected boolean enabled   = false;

	private String decodeUtf8(String source) {
		String output = "";
		try {
			output = new String(source.getBytes("UTF-8"), "UTF-8");
		} catch (Exception e) {
			// swallow
		}
		return output;
	}

	/**
	 * Marks the item active.
	 */
	public void activate() {
		active = true;
	}

	/**
	 * Marks the item inactive.
	 */
	public void deactivate() {
		active = false;
	}

	/**
	 * Getters-setters.
	 */
	public JSONObject getJson() {
		return json;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return decodeUtf8(name);
	}

	public void setName(String value) {
		name = value;
	}

	public void setJson(JSONObject value) {
		json = value;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public String getRawName() {
		return name;
	}

	public void setTitle(String value) {
		title = value;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String value) {
		subtitle = value;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setPreviewUrl(String value) {
		previewUrl = value;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setMediaUrl(String value) {
		mediaUrl = value;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setVideoUrl(String value) {
		videoUrl = value;
	}

	public String getVideoUrl() {
		return decodeUtf8(videoUrl);
	}

	public void setAudioUrl(String value) {
		audioUrl = value;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setPlainText(String value) {
		plainText = value;
	}

	public String getPlainText() {
		return decodeUtf8(plainText);
	}

	public void setHtml(String value) {
		html = value;
	}

	public String getHtml() {
		return html;
	}

	public void setFooter(String value) {
		footer = value;
	}

	public String getFooter() {
		return footer;
	}

	public void setImage(String value) {
		image = value;
	}

	public String getImage() {
		return image;
	}

	public void setCategory(String value) {
		category = value;
	}

	public String getCategory() {
		return category;
	}

	public void setAuthor(String value) {
		author = value;
	}

	public String getAuthor() {
		return author;
	}

	public void setRating(String value) {
		rating = value;
	}

	public String getBuyFlag() {
		return buyFlag;
	}

	public void setBuyFlag(String value) {
		buyFlag = value;
	}

  public String getShareUrl() {
		return decodeUtf8(shareUrl);
  }

  public void setShareUrl(String value) {
     shareUrl = value;
  }

  public String getFileName() {
    return decodeUtf8(fileName);
  }

  public void setFileName(String value) {
    fileName = value;
  }

  public String getSortKey() {
    return sortKey;
  }

  public void setSortKey(String value) {
    sortKey = value;
  }

  public String getStreamUrl() {
    return decodeUtf8(streamUrl);
  }

  public void setStreamUrl(String value) {
    streamUrl = value;
  }

  public String getCopyright() {
    return copyright;
  };

  public void setCopyright(String value) {
    copyright = value;
  }

	public String getLyrics() {
		return lyrics;
	}

	public void setLyrics(String value) {
		lyrics = value;
	}

  public String getGenre() {
    return genre;
  }

  public void setGenre(String value) {
    genre = value;
  }

  public String getArtist() {
    return decodeUtf8(artist);
  }

  public void setArtist(String value) {
    artist = value;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String value) {
    duration = value;
  }

  public String getAlbum() {
    return album;
  }

  public void setAlbum(String value) {
    album = value;
  }

	public boolean isActive() {
		return active;
	}
}
