/*
 * Tells whether an item id is one of a fixed set of exact ids or starts with one of two tool
 * prefixes.
 */
package org.melvazo.client;

final class RepairDrop145
{
	static boolean oil(final String id)
	{
		return id.equals("essence_unbinding229") || id.equals("45537") || id.startsWith("tool~45537~") || id.equals("47640") || id.startsWith("tool~47640~");
	}

}
