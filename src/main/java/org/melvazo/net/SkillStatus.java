/*
 * Gives the base detail text for a skill selected in the abilities list. The skill frames carry
 * no description, so the text is the skill's own name; the abilities view adds the spell, effect,
 * mode and mana lines after it, or replaces it for a spell.
 */
package org.melvazo.net;

public final class SkillStatus {
  private SkillStatus() {}

  public static String ordinary(String skillName) {
    return skillName;
  }
}
