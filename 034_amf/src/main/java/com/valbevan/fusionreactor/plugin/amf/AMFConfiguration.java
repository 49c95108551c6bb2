/*
 * Holds the AMF dissector's settings as public fields with defaults, and moves them between three
 * forms: UI elements built from the current values, a map of edited strings coming back from the
 * UI, and the OSGi Configuration's property dictionary. configure(Configuration, IPluginPlatform)
 * must run first, because it stores the Configuration and loads every field from its properties.
 * configure(Map) then applies edits and, only if none failed validation, writes all five values
 * back through saveConfiguration. getDefaultConfiguration supplies the same five keys with default
 * values, numbers given as strings.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.NStateConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.service.cm.Configuration;

public class AMFConfiguration
{

	/**
	 * These strings are both the choice labels offered in the UI and the values stored;
	 * configure(Map) stores whatever mode string arrives without checking it against them.
	 */
	public static final String CFG_MODE_NONE = "None";
	public static final String CFG_MODE_INPUT = "Input Only";
	public static final String CFG_MODE_OUTPUT = "Output Only";
	public static final String CFG_MODE_BOTH = "Both";

	public static final String CFG_ORDERING_NEWEST_FIRST = "Newest First";
	public static final String CFG_ORDERING_OLDEST_FIRST = "Oldest First";

	public static final String CFG_STORE_MODE_FIRST = "Store First Messages";
	public static final String CFG_STORE_MODE_LATEST = "Store Latest Messages";

	private static final String CFG_DEFAULT_MODE = CFG_MODE_INPUT;

	/**
	 * The default of 10240 bytes sits above the 1024 floor that configure(Map) enforces on edited
	 * values.
	 */
	private static final int CFG_DEFAULT_BUFFER = 10240;
	private static final int CFG_DEFAULT_QUANTITY = 10;

	private static final String CFG_DEFAULT_ORDERING = CFG_ORDERING_OLDEST_FIRST;

	private static final String CFG_DEFAULT_STORE_MODE = CFG_STORE_MODE_LATEST;

	private String UX_HEADER = "AMF Stream Dissector Options";
	private String UX_DESC = "This section controls how the AMF Stream Dissector behaves.";

	/**
	 * The fields start at the defaults and keep them until configure(Configuration, ...)
	 * overwrites them from stored properties; getters read them and both configure methods assign
	 * them directly.
	 */
	public String mode = CFG_DEFAULT_MODE;
	public int buffersize = CFG_DEFAULT_BUFFER;
	public int quantity = CFG_DEFAULT_QUANTITY;
	public String ordering = CFG_DEFAULT_ORDERING;
	public String storemode = CFG_DEFAULT_STORE_MODE;

	/**
	 * Set only by configure(Configuration, ...); saveConfiguration reads it, so that call must
	 * come before any configure(Map) that passes validation.
	 */
	private Configuration configuration;

	/**
	 * Each key serves three roles, and the three must stay identical: the id of its UI element,
	 * the key in the map returned from the UI, and the property name in the dictionary.
	 */
	private static final String KEY_MODE = "amf.mode";
	private static final String KEY_BUFFERSIZE = "amf.buffersize";
	private static final String KEY_QUANTITY = "amf.quantity";
	private static final String KEY_STOREMODE = "amf.storemode";
	private static final String KEY_ORDERING = "amf.ordering";

	private static final String LBL_PREFIX = "amf.";

	IPluginPlatform platform;

	/**
	 * Elements are added in display order: section header, mode, buffer size, quantity, store
	 * mode, ordering. Numeric values are turned into strings because they are shown in text
	 * fields.
	 */
	public List getUxPluginConfigurationElements()
	{

		ArrayList configElements = new ArrayList();

		configElements.add(new ConfigurationSectionHeaderElement(UX_HEADER, UX_DESC));

		NStateConfigurationElement modeElement = new NStateConfigurationElement("Dissector Mode", KEY_MODE,
				"Controls which side of the AMF transaction (input, output or both) will be recorded by the plugin.", getMode(), new String[]
		{ CFG_MODE_NONE, CFG_MODE_INPUT, CFG_MODE_OUTPUT, CFG_MODE_BOTH } );

		StringConfigurationElement buffersizeElement = new StringConfigurationElement("Buffer Size (bytes)", KEY_BUFFERSIZE,
				"The size of the buffer allocated for each AMF message.  The larger the number, the less likely the dissector is to reject a message because it is incomplete.  If you find a lot of messages are being rejected due to buffer truncation, try enlarging this value. Value must be greater than 1024.",
				String.valueOf(getBufferSize()));

		StringConfigurationElement quantityElement = new StringConfigurationElement("Number of Messages", KEY_QUANTITY,
				"The number of AMF messages in an AMF stream to store per transaction.*", String.valueOf(getQuantity()));

		NStateConfigurationElement storeModeElement = new NStateConfigurationElement("Streaming Message Store Mode", KEY_STOREMODE,
				"Controls the behavior of the message store when the value above (\"Number of Messages\") is reached.* <ul><li><b>Store First Messages</b> - when the store is full, newer messages are discarded.<li><b>Store Latest Messages</b> - when the store is full, older messages are discarded and newer messages are stored.</ul>* These two options apply to <b>AMF Streaming</b> requests, where many AMF chunks are streamed down a single connection.",
				getStoreMode(), new String[]
				{ CFG_STORE_MODE_FIRST, CFG_STORE_MODE_LATEST } );

		NStateConfigurationElement orderingElement = new NStateConfigurationElement("Message Display Ordering", KEY_ORDERING,
				"Controls whether messages are displayed newest first, or oldest first.", getOrdering(), new String[]
				{ CFG_ORDERING_NEWEST_FIRST, CFG_ORDERING_OLDEST_FIRST } );

		configElements.add(modeElement);

		configElements.add(buffersizeElement);
		configElements.add(quantityElement);
		configElements.add(storeModeElement);
		configElements.add(orderingElement);

		return configElements;
	}

	/**
	 * Returns null on success, otherwise a list of UxPluginConfigurationResponse errors keyed by
	 * field; unknown keys are ignored. Fields are assigned as entries arrive, so valid entries
	 * still change the in-memory values when another entry fails, and only the save is skipped.
	 * Example: buffersize "512" with mode "Both" sets mode to "Both", leaves buffersize unchanged,
	 * returns one error and saves nothing.
	 */
	public List configure(Map configuredElements)
	{

		Iterator i = configuredElements.entrySet().iterator();
		List errors = new ArrayList();

		while (i.hasNext())
		{

			Map.Entry entry = (Map.Entry) i.next();

			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			if (key.equals(KEY_MODE))
			{

				mode = value;
			}
			else if (key.equals(KEY_ORDERING))
			{

				ordering = value;
			}
			else if (key.equals(KEY_BUFFERSIZE))
			{

				try
				{

					// "2048" is accepted, "512" is rejected by the range check, and "abc" throws
					// NumberFormatException, which becomes an error.
					int buff = Integer.parseInt(value);

					if (buff < 1024)
					{

						errors.add(new UxPluginConfigurationResponse(KEY_BUFFERSIZE, "Buffer size must be greater than 1024"));
					}
					else
					{

						buffersize = buff;
					}

				}
				catch (NumberFormatException nfe)
				{

					errors.add(new UxPluginConfigurationResponse(KEY_BUFFERSIZE,
							"Buffer size must be an integer. (" + nfe.getMessage() + ")"));
				}

			}
			else if (key.equals(KEY_QUANTITY))
			{

				try
				{

					// No range check is applied here, so "0" or "-5" is stored as given.
					quantity = Integer.parseInt(value);

				}
				catch (NumberFormatException nfe)
				{

					errors.add(new UxPluginConfigurationResponse(KEY_QUANTITY,
							"Number of messages must be an integer. (" + nfe.getMessage() + ")"));
				}
			}
			else if (key.equals(KEY_STOREMODE))
			{

				storemode = value;
			}
		}

		if (errors.isEmpty())
		{

			saveConfiguration();
			return null;
		}
		else
		{

			return errors;
		}
	}

	/**
	 * Writes all five current values into the existing property dictionary and pushes it with
	 * update. Numbers are stored as decimal strings so configure(Configuration, ...) can parse
	 * them back. An IOException is only printed, and the in-memory fields keep their new values.
	 */
	private void saveConfiguration()
	{

		Dictionary dict = configuration.getProperties();

		try
		{

			dict.put(KEY_MODE, getMode());
			dict.put(KEY_ORDERING, getOrdering());
			dict.put(KEY_BUFFERSIZE, String.valueOf(getBufferSize()));
			dict.put(KEY_QUANTITY, String.valueOf(getQuantity()));
			dict.put(KEY_STOREMODE, getStoreMode());

			configuration.update(dict);

		}
		catch (IOException e)
		{

			e.printStackTrace();
		}

	}

	/**
	 * Expects all five keys to be present, with the buffer size and quantity as decimal strings in
	 * the form written by saveConfiguration or getDefaultConfiguration; a missing or non-numeric
	 * value makes parseInt throw NumberFormatException.
	 */
	public void configure(Configuration configuration, IPluginPlatform platform)
	{

		this.configuration = configuration;
		this.platform = platform;

		Dictionary dict = configuration.getProperties();

		mode = (String) dict.get(KEY_MODE);
		ordering = (String) dict.get(KEY_ORDERING);
		storemode = (String) dict.get(KEY_STOREMODE);

		buffersize = Integer.parseInt((String) dict.get(KEY_BUFFERSIZE));
		quantity = Integer.parseInt((String) dict.get(KEY_QUANTITY));

	}

	/**
	 * Returns a new map on each call, numbers as strings, for example "10240" and "10", matching
	 * the stored format.
	 */
	public Map getDefaultConfiguration()
	{

		HashMap map = new HashMap();

		map.put(KEY_MODE, CFG_DEFAULT_MODE);
		map.put(KEY_ORDERING, CFG_DEFAULT_ORDERING);

		map.put(KEY_BUFFERSIZE, String.valueOf(CFG_DEFAULT_BUFFER));
		map.put(KEY_QUANTITY, String.valueOf(CFG_DEFAULT_QUANTITY));
		map.put(KEY_STOREMODE, CFG_DEFAULT_STORE_MODE);

		return map;
	}

	public String getMode()
	{

		return mode;
	}

	public int getBufferSize()
	{

		return buffersize;
	}

	public int getQuantity()
	{

		return quantity;
	}

	public String getOrdering()
	{

		return ordering;
	}

	public String getStoreMode()
	{

		return storemode;
	}

}
