package nl.jalsatia.social.data;

public class Constants {
	// true only when screenshots are made: skips the permission requests and location updates
	public static boolean isUITestForScreenshots = false;

	// image heights in dp
	public static final int INFO_ARTICLE_HEADER_IMAGE_SIZE = 200;
	public static final int INFO_ARTICLE_PART_IMAGE_SIZE = 150;
}
