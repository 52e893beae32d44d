/*
 * Picks the map icon for a world-map node, swapping in Pro Shop art for the shop node and for
 * trail-highlighted resource nodes.
 */
package org.melvazo.client;

final class ProMapIcon176{
 static String location(String icon,LiveWorldMap.Node node){
  // 1996 is the same room id that the classic shelf reports for the Titanium Pro Shop.
  if(node.id()==1996)return MapServices194.location("item-pro176-shop.png",node);
  // With the trail on, fishing nodes and nodes in the listed regions get a frame-prefixed icon, or
  // a generic resource icon when none was given.
  if(ProVisual176.trail&&(node.kind().equals("FISHING")||ProVisual176.regions.contains(node.region())))return MapServices194.location(icon.isEmpty()?"pro176-resource.png":"prolook176_frame_celestial__"+icon,node);
  return MapServices194.location(icon,node);
 }
}
