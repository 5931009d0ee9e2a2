import javax.microedition.lcdui.Image;

/** 
 * Provides a common super-class for world objects
 * such as characters and smileys, which can be stored in the cache.
 */
public class WorldObject extends ImageItem
{
	/** Object name. */
	public String name = "INVALID NAME";
	/** Folder of this object; prefixes the cache key of temporary objects. */
	public String folder;
	/** Whether the object is inline, sharing its line with the items around it. */
	public boolean inline;
	/** Reference to the world instance associated with this object. */
	public MojoWorld world;
	/** Width of the object. */
	public int width;
	/** Height of the object. */
	public int height;
	/** Cache to use for this object: 1 characters, 2 smileys, 3 temporary. */
	public int cacheType;
	/** Item type of the object. */
	public int itemType;
	/** Url of the object; makes the object focusable when set. */
	public String imageUrl;
	/** Alternate text. */
	public String altText;

	public WorldObject(
		MojoWorld world,
		String altText,
		Image img,
		Style style)
	{
		this(world, null, altText, img, style);
	}

	private WorldObject(
		MojoWorld world,
		String text,
		String altText,
		Image img,
		Style style)
	{
		super(text, altText, img, style);
		this.focusable = 0;
		this.world = world;

		if (img != null)
			setText(null);
	}

	/** 
	 * Initialise the properties of the WorldObject.
	 */
	public void configure(
		String folder,
		String name,
		String altText,
		boolean inline,
		int width,
		int height,
		boolean cached,
		int cacheType,
		int itemType,
		String nimageUrl,
		String naltText)
	{
		this.folder = folder;
		this.name = name;
		this.inline = inline;
		this.width = width;
		this.height = height;
		this.itemType = itemType;
		this.imageUrl = nimageUrl;
		this.altText = naltText;
		if (nimageUrl != null)
			this.focusable = 1;

		// Other cache types are ignored
		if (cacheType >= 1 && cacheType <= 3)
		{
			this.cacheType = cacheType;

			if (!cached)
			{
				// Go get the object.
				LoadImageTask task = new LoadImageTask(world, this);
				if (MojoWorld.networkReady)
				{
					LoadImageTask.setHostOverride(world.getAppProperty("MojoWorld-image-host"));
					LoadImageTask.setPortOverride(world.getAppProperty("MojoWorld-image-port"));
				}
				world.queueTask(task);
			}
		}
	}

	public final ImageIndex getCache()
	{
		// Get cache instance & load item images
		ImageIndex cache = null;
		switch (this.cacheType)
		{
			case 1 :
				cache = world.charIndex;
				break;
			case 2 :
				cache = world.smileyIndex;
				break;
			case 3 :
			default :
				cache = world.mTemporaryImageIndex;
				break;
		}
		return cache;
	}

	/** 
	 * Shows the image decoded from the specified bytes and stores the bytes in the cache.
	 */
	public void setImageData(byte[] content)
	{
		if (content == null)
		{
			return;
		}

		// Decode image
		Image img = null;
		try
		{
			img = Image.createImage(content, 0, content.length);
			if (img != null)
			{
				setText(null);
				this.setImage(img);
			}
		}
		catch (Exception ex)
		{
			return;
		}

		// Synchronize
		synchronized (MojoWorld.mImageIndexesMonitor)
		{
			try
			{
				// Get cache name
				String fullName = name;

				// Get cache instance & load item images
				ImageIndex cache = null;
				
				String cacheName = null;
				String indexName = null;
				switch (cacheType)
				{
					case 1 :
						cacheName = "mjcis";
						indexName = "mjcii";
						cache = world.charIndex;
						break;
					case 2 :
						cacheName = "mjsis";
						indexName = "mjsii";
						cache = world.smileyIndex;
						break;
					case 3 :
						fullName = folder + name;
						cacheName = "mjtis";
						indexName = "mjtii";
						cache = world.mTemporaryImageIndex;
						break;
					default :
						throw new RecordException("invalid cache-type");
				}

				if (cache == null)
				{ 
					return;
				}

				// Already in cache?
				boolean bFound = cache.contains(fullName);
				if(bFound == true)
				{
					return;
				}

				// Store image, use RMS record index as imageId
				int record = -1;
				try
				{
					record = RecordStores.saveRecord(cacheName, name, width, height, content);
				}
				catch (Exception ex)
				{
					// Couldn't save to RMS.
					return;
				}

				// Couldn't save the content into a new record?
				if (record == -1)
				{
					// Only temporary objects may evict entries
					if(cacheType != 3)
					{
						return;
					}

					boolean refreshed = true;
					while (record == -1 && refreshed)
					{
						// Deleted one existing image?
						refreshed = cache.refreshFirstEntry();
						if (refreshed)
						{
							// Save image, retry
							record = RecordStores.saveRecord(cacheName, name, width, height, content);
						}
					}

					// Find a place in index for this image?
					if (record == -1)
					{
						return;
					}
				}
				// Update index
				NamedCount entry = new NamedCount(fullName, record);
				try
				{
					cache.addEntry(entry);

					// Save RMS image index
					RecordStoreHelper.saveRecord(indexName, cache);
					return;
				}
				catch(Exception ex)
				{
					return;
				}
			}
			catch(Exception ex)
			{
				return;
			}
		}
	}

	public void loadFromCache()
	{
		// Synchronize?
		synchronized (MojoWorld.mImageIndexesMonitor)
		{
			// Load existing image
			Image img = null;
			int imageId = -1;
			try
			{
				// Get cache name
				String fullName = this.name;
				String cacheName = null;
				ImageIndex cache = null;
				switch (this.cacheType)
				{
					case 1 :
						cacheName = "mjcis";
						cache = world.charIndex;
						break;
					case 2 :
						cacheName = "mjsis";
						cache = world.smileyIndex;
						break;
					case 3 :
						fullName = folder + this.name;
						cacheName = "mjtis";
						cache = world.mTemporaryImageIndex;
						break;
					default :
						throw new RecordException("invalid cache-type");
				}

				// Load item images
				imageId = cache.getImageId(fullName);
				if (imageId <= -1)
					return;
				img = RecordStores.loadImage(cacheName, imageId, fullName);
			}
			catch (Exception ex)	{}
			if (img != null)
			{
				setText(null);
				setImage(img);
			}
		}
	}
	public String getTagName() { return "icon"; }
}
