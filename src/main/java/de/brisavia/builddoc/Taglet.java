package de.brisavia.builddoc;

/**
 * One entry of a file header ("doclet"): a tag such as "author" or "purpose" and its content.
 * In a GAMS file it is written as a comment line "*  tag : content" inside the header box.
 */
public class Taglet {

	private String tag;
	private String content;

	/**
	 * @param tag the tag name, e.g. "author" (a leading "@" is kept as given)
	 * @param content the text of the taglet
	 */
	public Taglet(String tag, String content) {
		this.tag = tag;
		this.content = content;
	}

	public String getTag() {
		return tag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return tag + " : " + content;
	}
}
