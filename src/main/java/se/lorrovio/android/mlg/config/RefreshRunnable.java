package se.lorrovio.android.mlg.config;

/**
 * Wraps downloadArticleList so it can be handed to a thread or handler.
 */
final class RefreshRunnable implements Runnable
{
	private ThemeConfig config;
	
	RefreshRunnable(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void run()
	{
		ThemeConfig.downloadArticleList(config);
	}	
}
