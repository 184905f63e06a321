/*
 * Holds a label, a sequence number and a value, with a natural order that compares only the
 * labels, ignoring case.
 */
package com.lanrilor.bizlib.entry;

public class NamedValue implements Comparable
{
	private String	label;
	private Long	sequence;
	private String	value;

	@Override
	public int compareTo(Object object)
	{
		return this.compareByLabel((NamedValue) object);
	}

	public NamedValue(String label, Long sequence, String value)
	{
		super();
		this.label = label;
		this.sequence = sequence;
		this.value = value;
	}

	public String getLabel()
	{
		return this.label;
	}

	public Long getSequence()
	{
		return this.sequence;
	}

	public String getValue()
	{
		return this.value;
	}

	/**
	 * A null label on either side throws NullPointerException, and compareTo throws
	 * ClassCastException for any argument that is not a NamedValue.
	 */
	public int compareByLabel(NamedValue anotherNVObject)
	{
		return this.getLabel().compareToIgnoreCase(anotherNVObject.getLabel());
	}
}
