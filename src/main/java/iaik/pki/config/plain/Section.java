package iaik.pki.config.plain;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named group of string parameters taken from one bracketed header. The name and every key are
 * non-null; a null value also throws, since Hashtable rejects null values.
 */
class Section
{
  // Section name
	protected String name_ = null;
  // The section name, attribute mapping
	protected Hashtable params_ = new Hashtable();


	public Enumeration getParameters()
	{
		// Keys only, in no defined order.
		return params_.keys();
	}

  /**
   * Sets a parameter of this section.
   *
   * @param key the parameter key
   * @param value the parameter value
   */
	public void setParameter(String key, String value)
	{
		if(key == null)
			throw new NullPointerException("Parameter must not be null.");

		// A repeated key replaces the earlier value.
		params_.put(key, value);
	}

  /**
   * Gets the value of a parameter of this section.
   *
   * @param key the parameter key
   *
   * @return the parameter value, or null if not set
   */
	public String getParameter(String key)
	{
		return (String)params_.get(key);
	}

  /**
   * Gets the section name.
   *
   * @return the name
   */
	public String getName()
	{
		return name_;
	}

  /**
   * Constructs a new named section.
   *
   * @param name the section name
   */
	public Section(String name)
	{
		super();
		if(name == null)
			throw new NullPointerException("Name must not be null.");

		name_ = name;
	}
}
