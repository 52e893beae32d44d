/*
 * A Swing panel that shows the current location, the place of birth and up to three recent death
 * locations, each with a button that passes its room id to onShowMap. refresh sets all labels and
 * button states from frames pushed by the caller. The BORN HERE button sends the current room's id
 * to onBorn, and an optional buffs button runs onBuffs.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class ClassicBirth extends JPanel {
  final JButton born = new JButton("BORN HERE");
  final JLabel current = new JLabel();
  final JLabel location = new JLabel();
  /**
   * Three fixed rows; refresh hides the buttons of rows with no death room.
   */
  final JButton[] deaths = new JButton[3];
  final JLabel[] labels = new JLabel[3];
  Wire.Frame room;

  ClassicBirth(ClassicSkin skin, Consumer<String> onBorn, Consumer<String> onShowMap) {
    this(skin, onBorn, onShowMap, null);
  }

  /**
   * With onBuffs null, which the three-argument constructor passes, no buffs button is added and
   * BORN HERE keeps its original bounds.
   */
  ClassicBirth(ClassicSkin skin, Consumer<String> onBorn, Consumer<String> onShowMap,
      Runnable onBuffs) {
    setLayout(null);
    setPreferredSize(new Dimension(525, 382));
    setName("Classic birthplace");
    born.setName("Born Here");
    born.setBounds(197, 36, 115, 22);
    born.addActionListener(event -> {if (room != null) onBorn.accept(room.at(0));});
    add(born);
    if (onBuffs != null) {
      born.setBounds(100, 30, 145, 32);
      var buffs = new JButton("Receive small buffs");
      buffs.setBounds(260, 30, 165, 32);
      buffs.addActionListener(event -> onBuffs.run());
      add(buffs);
    }
    location.setBounds(35, 79, 455, 24);
    current.setBounds(35, 109, 455, 24);
    add(location);
    add(current);

    var heading = new JLabel("Last death locations");
    heading.setBounds(35, 154, 455, 24);
    add(heading);
    for (var index = 0; index < 3; index++) {
      labels[index] = new JLabel();
      labels[index].setBounds(35, 191 + index * 47, 330, 24);
      add(labels[index]);
      deaths[index] = new JButton("SHOW ON MAP");
      deaths[index].setBounds(370, 191 + index * 47, 120, 24);
      deaths[index].setName("Death location " + index);
      // Copied into a local because lambdas can only capture effectively final variables.
      var death = index;
      // The room id is stored as the button's action command by refresh.
      deaths[index].addActionListener(event -> onShowMap.accept(deaths[death].getActionCommand()));
      add(deaths[index]);
    }
    // Stored as a client property and read back in paintComponent to draw the background.
    putClientProperty("skin", skin);
    for (var component : getComponents()) {
      component.setFont(new Font("Arial", Font.PLAIN, 12));
      component.setForeground(new Color(32, 31, 21));
      if (component instanceof JButton) component.setBackground(new Color(224, 224, 201));
    }
  }

  void refresh(Wire.Frame room, Wire.Frame birth, List<Wire.Frame> deathRooms) {
    this.room = room;
    location.setText(room == null ? "Disconnected" : "Location: " + room.at(3));
    current.setText(birth == null ? "" : "Place of birth: " + birth.at(2));
    // Enabled only in a room whose at(2) is "STAR" and which is not already the birthplace,
    // compared by id at(0).
    born.setEnabled(room != null && room.at(2).equals("STAR")
        && (birth == null || !birth.at(0).equals(room.at(0))));
    for (var index = 0; index < 3; index++) {
      var available = index < deathRooms.size();
      deaths[index].setVisible(available);
      labels[index].setText(available
          ? deathRooms.get(index).at(2) + " — " + deathRooms.get(index).at(1)
          : index == 0 ? "No recoverable corpses." : "");
      if (available) deaths[index].setActionCommand(deathRooms.get(index).at(0));
    }
    repaint();
  }

  @Override protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    ((ClassicSkin) getClientProperty("skin")).draw(g, "BigPanelBkg.Picture", 0, 0);
  }
}
