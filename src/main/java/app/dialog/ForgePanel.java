/*
 * Runs a multi-mode service screen for a GameMap host: shops, a warp list, gear upgrade and
 * repair, a three-slot item trade, an attribute reset, donations, job change and several one-shot
 * actions. load() must run first; it reads the mode and, for modes 0 and 1, the list of option
 * ids. draw() renders the current mode every frame, sets rowCount for the list modes 4, 13, 14 and
 * 20, computes repairCost for mode 12, and itself applies and closes the one-shot modes. onKey()
 * reads the same cursor, scroll, rowCount and repairCost, charges stats[31] and stats[1], and
 * closes a screen by clearing host.overlayActive or calling endEvent() and setting mission.step to
 * 100.
 */
package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.item.GameMap;
import app.item.Gear;
import elrofen.GameCanvas;
import elrofen.GameUtils;

public class ForgePanel extends BasePanel {
  /**
   * Chooses both the screen drawn and the key handling; it is the first int load() reads.
   */
  int mode;
  /**
   * Filled only by load() for modes 0 and 1; mode 0 uses its values as indexes into host.items and
   * mode 1 as indexes into GameMap.itemInfos.
   */
  int[] options;
  Mission mission;
  /**
   * Absolute row index in the current list; scroll is the first visible row, so the highlighted
   * bar sits at row cursor - scroll.
   */
  int cursor;
  int scroll;
  /**
   * The scrolling code in onKey() and draw() uses the literal 8 rather than this constant, so both
   * must change together.
   */
  static final int VISIBLE_ROWS = 8;
  /**
   * Cached frame strip for mode 20, loaded lazily by draw() and cleared after a job change so the
   * next draw loads the strip for the new profession.
   */
  Image image;
  /**
   * Recomputed on every mode 12 draw; onKey() charges a third of the figure last drawn.
   */
  int repairCost;
  /**
   * 0 while gear is picked from the bag in mode 11 and 1 on the confirm screen; exit and a
   * destroyed gear set it back to 0.
   */
  int upgradeStep;
  /**
   * Static, so the slot contents outlive a single panel and persist until exit or a trade clears
   * them; 0 marks an empty slot.
   */
  static int[] selected = new int[3];
  /**
   * Row i of modes 13 and 14 maps to entry i; mode 14 adds 106 + cursor directly, which matches
   * this table only while the ids stay consecutive from 106.
   */
  static int[] statItemIds = new int[] {106, 107, 108, 109};
  /**
   * Row labels for mode 13; their count becomes rowCount there, and row i is also the index into
   * host.smallFlags.
   */
  static String[] partNames = new String[] {"軀幹", "頭部", "手部", "腿部"};
  static String[] upgradeDescriptions =
      new String[] {"提高防禦", "提高生命和魔法", "提高素質", "提高速度"};
  /**
   * Indexed by gear level, so the first five entries leave every try below level 5 certain to
   * succeed.
   */
  static final int[] successRates = new int[] {100, 100, 100, 100, 100, 80, 70, 60, 50, 40, 30, 20};
  /**
   * Upper bound for the down key; set by load() for modes 0 and 1 and by draw() for modes 4, 13,
   * 14 and 20.
   */
  int rowCount;

  public ForgePanel(GameMap host, Mission mission) {
    // Marks this panel as type 8 for BasePanel users.
    this.type = 8;
    this.host = host;
    this.mission = mission;
  }

  // Picks a random item id that is not already placed in a slot.
  int pickUnusedItemId() {
    // The id is redrawn by recursion until it matches no slot; selected holds only three ids, so a
    // free id is normally found quickly.
    int itemId = GameUtils.randomInt(117, 140);
    for (int i = 0; i < selected.length; ++i) {
      if (selected[i] == itemId) {
        return pickUnusedItemId();
      }
    }
    return itemId;
  }

  /**
   * Returns true only after the warp in mode 4 and the skill step in mode 20; every other path
   * returns false.
   */
  public boolean onKey(int keyCode) {
    // The nested tests route by mode: 12 (repair) ends at the bottom, then 11 (upgrade), 15 (trade
    // slots), 17 and 19 (donation), 16 (attribute reset), the list modes, and every other mode
    // just ends the event.
    if (this.mode != 12) {
      if (this.mode != 11) {
        if (this.mode != 15) {
          if (this.mode != 17 && this.mode != 19) {
            if (this.mode == 16) {
              // Codes 5 and 53 both act as confirm and 7 as exit in every mode; 53 is the MIDP
              // code for the number 5 key.
              if (keyCode == 5 || keyCode == 53) {
                // The stats[31] requirement is checked before stats[1], so a player short of both
                // sees dialog 0, not dialog 31.
                if (this.host.currentUnit().stats[31] < 200000) {
                  GameCanvas.pendingDialog = 0;
                  return false;
                } else if (this.host.currentUnit().stats[1] < 50000) {
                  GameCanvas.pendingDialog = 31;
                } else {
                  // Every attribute level drops to 1, the points above 1 go back into stats[45],
                  // and attributes drop by the same amount. For example, levels 5, 3 and 1 refund
                  // 4 + 2 + 0 = 6.
                  int refunded = 0;
                  int i = 0;
                  while (i < GameUtils.ATTRIBUTE_NAMES.length) {
                    int level = this.host.currentUnit().baseAttributes[i];
                    refunded += this.host.currentUnit().baseAttributes[i] - 1;
                    this.host.currentUnit().baseAttributes[i] = 1;
                    // Subtracting the same level - 1 from attributes keeps any part of attributes
                    // above baseAttributes unchanged.
                    this.host.currentUnit().attributes[i] -= level - 1;
                    ++i;
                  }
                  this.host.currentUnit().stats[45] += refunded;
                  this.host.currentUnit().stats[1] -= 50000;
                  this.host.currentUnit().stats[31] -= 200000;
                  // Called after both arrays change so derived stats follow the reset levels.
                  this.host.currentUnit().recalculateStats();
                  this.host.overlayActive = false;
                  this.mission.step = 100;
                }
                return false;
              } else if (keyCode == 7) {
                this.host.overlayActive = false;
                this.mission.step = 100;
                return false;
              }
            } else if (this.mode < 2 || this.mode == 20 || this.mode == 4 || this.mode == 13 || this.mode == 14) {
              switch (keyCode) {
                case 7:
                  // In mode 20 the exit key changes nothing and leaves the list open.
                  if (this.mode != 20) {
                    this.host.endEvent();
                    this.mission.step = 100;
                  }
                  return false;
                case 1:
                  if (this.cursor > 0) {
                    --this.cursor;
                    // Scroll drops by one whenever it is above 0, even if the cursor was still
                    // inside the window; for example cursor 9, scroll 2 becomes cursor 8, scroll
                    // 1.
                    if (this.scroll > 0) {
                      --this.scroll;
                    }
                  }
                  return false;
                case 2:
                  if (this.cursor < this.rowCount - 1) {
                    ++this.cursor;
                    // Scroll advances once the cursor would fall below the eighth visible row;
                    // with scroll 0, moving from 7 to 8 gives 0 + 8 <= 8, so scroll becomes 1.
                    if (this.scroll + 8 <= this.cursor) {
                      ++this.scroll;
                    }
                  }
                  return false;
                case 5:
                  if (this.mode == 4) {
                    // Mode 4 charges 2000 of stats[31] per warp, and the cursor row picks the
                    // map and its entry row and column.
                    if (this.host.currentUnit().stats[31] < 2000) {
                      GameCanvas.pendingDialog = 0;
                      return false;
                    } else {
                      // The cursor row indexes both revive tables, so they need at least as many
                      // entries as KINGDOM_NAMES, which set rowCount in draw().
                      this.host.enterMapAt(GameMap.reviveMaps[this.cursor], GameMap.revivePositions[this.cursor][0], GameMap.revivePositions[this.cursor][1]);
                      this.host.currentUnit().stats[31] -= 2000;
                      return true;
                    }
                  } else if (this.mode == 13) {
                    // The stats[31] and stats[1] amounts only gate this step; the code consumes
                    // one stat item and raises smallFlags[cursor], and with none in the bag
                    // nothing changes.
                    if (this.host.currentUnit().stats[31] < 50000) {
                      GameCanvas.pendingDialog = 0;
                      return false;
                    } else if (this.host.currentUnit().stats[1] < 5000) {
                      GameCanvas.pendingDialog = 31;
                      return false;
                    } else if (this.host.smallFlags[this.cursor] > 9) {
                      GameCanvas.pendingDialog = 50;
                      return false;
                    } else {
                      if (this.host.countItem(statItemIds[this.cursor]) > 0) {
                        ++this.host.smallFlags[this.cursor];
                        this.host.addItem(statItemIds[this.cursor], -1, false);
                        this.host.currentUnit().recalculateStats();
                      }
                    }
                  } else if (this.mode == 14) {
                    // Short-circuit order means item 10 is counted first, and it is removed only
                    // when addItem() of item 106 + cursor returned true.
                    if (this.host.countItem(10) > 0 && this.host.addItem(106 + this.cursor, 1, true)) {
                      this.host.addItem(10, -1, false);
                    }
                  } else if (this.mode == 20) {
                    // stats[46] must be below 3 for the job to change, matching draw(), which
                    // returns true for professions 3 and up.
                    if (this.host.currentUnit().stats[46] < 3) {
                      this.host.currentUnit().changeJob(this.cursor);
                    }
                    this.image = null;
                    return true;
                  } else if (this.mode == 0) {
                    // The price is scaled by priceRate(true) percent using integer division. A
                    // value of 300 at 90 gives 270, and a value of 10 at 33 gives 3.
                    int cost = this.host.items[this.options[this.cursor]].value * this.host.currentUnit().priceRate(true) / 100;
                    if (this.host.currentUnit().stats[31] >= cost) {
                      // The gold and dialog 1 go only when addGear() returns true.
                      if (this.host.addGear(this.host.items[this.options[this.cursor]], false, false)) {
                        this.host.currentUnit().stats[31] -= cost;
                        GameCanvas.pendingDialog = 1;
                      }
                      return false;
                    } else {
                      GameCanvas.pendingDialog = 0;
                      return false;
                    }
                  } else {
                    // Mode 1 uses itemInfos[].price rather than items[].value, with the same bonus
                    // scaling, and adds one of the item through addItem().
                    int cost = GameMap.itemInfos[this.options[this.cursor]].price * this.host.currentUnit().priceRate(true) / 100;
                    if (this.host.currentUnit().stats[31] >= cost) {
                      if (this.host.addItem(this.options[this.cursor], 1, false)) {
                        this.host.currentUnit().stats[31] -= cost;
                      }
                      return false;
                    } else {
                      GameCanvas.pendingDialog = 0;
                      return false;
                    }
                  }
                  return false;
              }
            } else {
              // One-shot modes act inside draw(), so any key here only ends the event.
              this.host.endEvent();
              this.mission.step = 100;
              return false;
            }
          } else if (keyCode == 5 || keyCode == 53) {
            // Modes 17 and 19 take 1000 from stats[31] and close; nothing else is changed in this
            // code.
            if (this.host.currentUnit().stats[31] < 1000) {
              GameCanvas.pendingDialog = 0;
              return false;
            }
            this.host.currentUnit().stats[31] -= 1000;
            this.host.overlayActive = false;
            this.mission.step = 100;
            return false;
          } else if (keyCode == 7) {
            this.host.overlayActive = false;
            this.mission.step = 100;
            return false;
          }
        } else if (keyCode == 7) {
          // Give back the items placed in the slots, which start empty again.
          int i = 0;
          while (i < selected.length) {
            if (selected[i] > 0) {
              this.host.addItem(selected[i], 1, false);
            }
            selected[i] = 0;
            ++i;
          }
          this.host.overlayActive = false;
          this.mission.step = 100;
          return false;
        } else if (keyCode != 5 && keyCode != 53) {
          // Any key other than confirm or exit moves the item selection through handleItemKey().
          this.host.handleItemKey(keyCode, 1);
        } else {
          // Confirm fills only the first empty slot with selectedBagId and takes one from the bag.
          // A later confirm, once every slot is filled, makes the trade.
          int i = 0;
          while (i < selected.length) {
            if (selected[i] < 1) {
              // Without the bag item the slot stays empty and nothing is taken.
              if (this.host.countItem(this.host.selectedBagId) < 1) {
                return false;
              }
              selected[i] = this.host.selectedBagId;
              this.host.addItem(this.host.selectedBagId, -1, false);
              return false;
            }
            ++i;
          }
          // All slots are filled: trade them for a random item.
          this.host.addItem(this.pickUnusedItemId(), 1, true);
          i = 0;
          while (i < selected.length) {
            selected[i] = 0;
            ++i;
          }
          this.host.overlayActive = false;
          this.mission.step = 100;
          return false;
        }
      } else if (keyCode == 7) {
        // Resetting the step makes the next opening of mode 11 start at gear selection.
        this.upgradeStep = 0;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      } else if (this.upgradeStep == 0) {
        // In step 0 of mode 11, other keys go to handleBagGridKey() to select gear. Confirm moves
        // to step 1 only when bagCursor points into party.
        if (keyCode != 6 && keyCode != 5 && keyCode != 53) {
          this.host.handleBagGridKey(keyCode);
          return false;
        }
        // bagCursor indexes host.party, so a cursor past its end points at an empty cell and
        // confirm is ignored.
        if (this.host.bagCursor >= this.host.party.size()) {
          return false;
        }
        this.upgradeStep = 1;
      } else if (keyCode == 6 || keyCode == 5 || keyCode == 53) {
        // Requirements are checked in this order: a real gear under bagCursor, 10000 of stats[31],
        // 1000 of stats[1], then one item 11; each failed check leaves everything unchanged.
        if (this.host.bagCursor >= this.host.party.size()) {
          return false;
        } else if (this.host.currentUnit().stats[31] < 10000) {
          GameCanvas.pendingDialog = 0;
          return false;
        } else if (this.host.currentUnit().stats[1] < 1000) {
          GameCanvas.pendingDialog = 31;
          return false;
        } else if (this.host.countItem(11) < 1) {
          return false;
        } else {
          // When levelUp() returns false nothing is paid; after a successful roll the panel stays
          // in step 1, so further confirms keep upgrading the same gear.
          Gear gear = this.host.selectedItem();
          // The roll reads gear.level after levelUp() has run. draw() shows successRates[level +
          // 1], which is the entry read here if levelUp() raised the level by one. For example, a
          // level 6 gear shows 60, and the roll of 0 to 99 fails on draws of 60 or more.
          if (gear.levelUp()) {
            // The stone, gold and AP are paid for every try.
            this.host.addItem(11, -1, false);
            this.host.currentUnit().stats[31] -= 10000;
            this.host.currentUnit().stats[1] -= 1000;
            // A failed roll destroys the gear.
            if (GameUtils.randomInt(0, 99) >= successRates[gear.level]) {
              this.host.party.removeElement(gear);
              GameCanvas.pendingDialog = 51;
              this.upgradeStep = 0;
              this.host.overlayActive = false;
              this.mission.step = 100;
              return false;
            }
          }
        }
      }
      return false;
    }
    // Mode 12: exit closes, and confirm pays a third of repairCost and restores durability to 100
    // on each filled slot.
    if (keyCode == 7) {
      this.host.overlayActive = false;
      this.mission.step = 100;
      return false;
    } else {
      if (keyCode == 6 || keyCode == 5 || keyCode == 53) {
        // Integer division rounds the charge down; a repairCost of 100 costs 33.
        if (this.host.currentUnit().stats[31] < this.repairCost / 3) {
          GameCanvas.pendingDialog = 0;
          return false;
        }
        this.host.currentUnit().stats[31] -= this.repairCost / 3;
        for (int i = 0; i < this.host.currentUnit().slots.length; ++i) {
          if (this.host.currentUnit().slots[i] != null) {
            this.host.currentUnit().slots[i].durability = 100;
          }
        }
        this.host.currentUnit().recalculateStats();
      }
      return false;
    }
  }

  /**
   * Returns true only in mode 20 when stats[46] is 3 or more and in mode 21 when
   * triggerRandomMission() returns false; every other path returns false.
   */
  public boolean draw(Graphics g) {
    int width = 230;
    int height = 310;
    // Subtraction binds tighter than the shift, so left is (240 - 230) >> 1 = 5, centring the
    // frame on a 240-pixel width.
    int left = 240 - width >> 1;
    int top = 10;
    if (this.mode == 11) {
      GameCanvas.drawFrame(g, left, top, 240, 260);
      // Step 0 shows the bag for choosing gear; step 1 lists the cost lines and the chance that
      // onKey() will apply.
      if (this.upgradeStep == 0) {
        this.host.drawBag(g, 5, 5);
      } else {
        int infoTop = 140;
        this.host.drawPreview(g, false);
        g.drawString("強化裝備需要：", left + 20, infoTop + 20, 0);
        g.drawString(
            GameUtils.STAT_NAMES[1]
                + ":"
                + String.valueOf(this.host.currentUnit().stats[1])
                + "/1000",
            left + 20,
            infoTop + 40,
            0);
        g.drawString(
            GameUtils.STAT_NAMES[31]
                + ":"
                + String.valueOf(this.host.currentUnit().stats[31])
                + "/10000",
            left + 20,
            infoTop + 60,
            0);
        g.drawString(
            new StringBuffer()
                .append(GameMap.itemInfos[11].name)
                .append(":")
                .append(this.host.countItem(11))
                .append("/1")
                .toString(),
            left + 20,
            infoTop + 80,
            0);
        g.drawString(
            "成功率:" + successRates[this.host.selectedItem().level + 1] + "/100",
            left + 20,
            infoTop + 100,
            0);
        // The warning appears only when the next rate is below 100, which is from a target level
        // of 5 upward.
        if (successRates[this.host.selectedItem().level + 1] < 100) {
          g.drawString("失敗將使裝備消失", left + 20, infoTop + 120, 0);
        }
        GameUtils.drawOutlinedText(g, "強化", 0, -1, 1, 320 - GameUtils.lineHeight);
        GameUtils.drawAnchoredOutlinedText(g, "退出", 0, -1, 239, 320 - GameUtils.lineHeight, 24);
      }
      return false;
    }
    if (this.mode == 12) {
      GameCanvas.drawFrame(g, left, top, 240, 106);
      // Each equipped slot adds (100 - durability) percent of its value; a gear at durability 40
      // worth 500 adds 60 * 500 / 100 = 300, shown as a charge of 100.
      this.repairCost = 0;
      for (int i = 0; i < this.host.currentUnit().slots.length; ++i) {
        if (this.host.currentUnit().slots[i] != null) {
          this.repairCost += (100 - this.host.currentUnit().slots[i].durability)
              * this.host.currentUnit().slots[i].value
              / 100;
        }
      }
      g.drawString("修復裝備需要：", left + 20, top + 20, 0);
      g.drawString(
          GameUtils.STAT_NAMES[31]
                  + ":"
                  + String.valueOf(this.host.currentUnit().stats[31])
                  + "/"
                  + this.repairCost / 3,
          left + 20,
          top + 60,
          0);
      return false;
    }
    if (this.mode == 15) {
      GameCanvas.drawFrame(g, left, top, width, height);
      // Mode 15 lists the three slots, with names only for filled ones, and draws the host's gem
      // list below at y 120.
      g.drawString("請選擇３個八卦石", left + 20, top, 0);
      top += 30;
      left += 20;
      for (int i = 0; i < selected.length; ++i) {
        g.setColor(0);
        // After left becomes 25 the slot boxes are 240 - 50 = 190 wide, symmetric about the screen
        // centre.
        g.drawRect(left, top + GameUtils.lineHeight * i, 240 - 2 * left, GameUtils.lineHeight);
        if (selected[i] > 0) {
          g.setColor(255);
          GameMap.itemInfos[selected[i]].drawName(g, left + 22, top + GameUtils.lineHeight * i);
        }
      }
      this.host.drawGemList(g, 120);
      return false;
    }
    if (this.mode == 16) {
      GameCanvas.drawFrame(g, left, top, width, height / 2);
      g.drawString("改運將歸還所有能力點數", left + 20, top + 20, 0);
      g.drawString(
          GameUtils.STAT_NAMES[1]
                  + ":"
                  + String.valueOf(this.host.currentUnit().stats[1])
                  + "/50000",
          left + 20,
          top + 50,
          0);
      g.drawString(
          GameUtils.STAT_NAMES[31]
                  + ":"
                  + String.valueOf(this.host.currentUnit().stats[31])
                  + "/200000",
          left + 20,
          top + 70,
          0);
      g.drawString("需要改運嗎？", left + 90, top + 90, 0);
      return false;
    }
    if (this.mode == 17 || this.mode == 19) {
      GameCanvas.drawFrame(g, left, top, width, height / 2);
      g.drawString("捐獻或進貢將減免", 120, top + 20, 17);
      g.drawString("20分鐘１次的", 120, top + 40, 17);
      g.drawString("國家支持度扣減", 120, top + 60, 17);
      g.drawString(
          GameUtils.STAT_NAMES[31]
                  + ":"
                  + String.valueOf(this.host.currentUnit().stats[31])
                  + "/1000",
          left + 20,
          top + 100,
          0);
      g.drawString("確定嗎？", left + 90, top + 140, 0);
      return false;
    }
    // These modes act once. draw() applies the effect and closes the panel on its first frame, so
    // onKey() only ends the event. Mode 21 instead returns the negation of
    // triggerRandomMission() and leaves overlayActive as it is.
    if (this.mode >= 2 && this.mode != 20 && this.mode != 4 && this.mode != 13 && this.mode != 14) {
      if (this.mode == 2) {
        // Mode 2 only raises GameUtils.saveListOpen before closing.
        GameUtils.saveListOpen = true;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 3) {
        // Modes 3, 5, 6 and 7 only set GameUtils.gameScreen, to 15, 12, 11 and 13 respectively.
        GameUtils.gameScreen = 15;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 5) {
        GameUtils.gameScreen = 12;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 6) {
        GameUtils.gameScreen = 11;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 7) {
        GameUtils.gameScreen = 13;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 8) {
        // Mode 8 stores host.kind in GameUtils.homeIndex and shows dialog 7.
        GameUtils.homeIndex = this.host.kind;
        GameCanvas.pendingDialog = 7;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 9) {
        // Modes 9 and 10 both copy stats[28] into stats[17] and stats[29] into stats[18]; they
        // differ only in the dialog they show.
        this.host.currentUnit().stats[17] = this.host.currentUnit().stats[28];
        this.host.currentUnit().stats[18] = this.host.currentUnit().stats[29];
        GameCanvas.pendingDialog = 8;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 10) {
        this.host.currentUnit().stats[17] = this.host.currentUnit().stats[28];
        this.host.currentUnit().stats[18] = this.host.currentUnit().stats[29];
        GameCanvas.pendingDialog = 9;
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 18) {
        GameCanvas.pendingDialog = 10;
        // The value is read from the host at the moment the dialog is queued.
        GameCanvas.dialogValue = this.host.getCurrentPoints();
        this.host.overlayActive = false;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 21) {
        if (this.host.triggerRandomMission()) {
          return false;
        }
        return true;
      }
      if (this.mode == 23) {
        // The mentor's skill hotkey screen; its exit key (handleSkillKey) ends the event.
        GameUtils.gameScreen = 14;
        this.mission.step = 100;
        return false;
      }
      if (this.mode == 24) {
        // The mentor's AP skill-level screen; its exit key (handleSkillLevelKey) ends the event.
        GameUtils.gameScreen = 17;
        this.mission.step = 100;
        return false;
      }
      // Any mode of 2 or more that is not handled above, such as 22, shows dialog 11 and closes.
      GameCanvas.pendingDialog = 11;
      this.host.overlayActive = false;
      this.mission.step = 100;
      return false;
    }
    // The rest draws the list modes 0, 1, 4, 13, 14 and 20, with a taller frame for modes 0, 1, 13
    // and 20.
    int listWidth = 230;
    int listHeight = 160;
    if (this.mode < 2) {
      listHeight = 210;
    }
    // Same centring as above, giving listLeft = 5.
    int listLeft = 240 - listWidth >> 1;
    int listTop = 20;
    if (this.mode == 20 || this.mode == 13) {
      listHeight = 213;
    }
    int rowHeight = 20;
    GameCanvas.drawFrame(g, listLeft, listTop, listWidth, listHeight);
    // The highlight bar follows the cursor's visible row, 20 pixels per row below a 20-pixel top
    // margin.
    GameUtils.drawPanel(
        g,
        listLeft + 10,
        listTop + (this.cursor - this.scroll) * rowHeight + 20,
        listWidth - 16,
        20);
    g.setColor(0);
    if (this.mode == 4) {
      // rowCount is set here, so the down key in mode 4 is bounded by the number of kingdom names
      // only after the first draw.
      this.rowCount = GameUtils.KINGDOM_NAMES.length;
      for (int i = 0; i < GameUtils.KINGDOM_NAMES.length; ++i) {
        g.setColor(0);
        g.drawString(
            GameUtils.KINGDOM_NAMES[i],
            listLeft + 20,
            listTop + (i - this.scroll) * rowHeight + 20,
            0);
      }
      g.drawString(
          GameUtils.STAT_NAMES[31]
                  + ":"
                  + String.valueOf(this.host.currentUnit().stats[31])
                  + "/2000",
          listLeft + 20,
          listTop + 140,
          0);
    } else {
      if (this.mode == 13) {
        // Each row shows how many times that part has been raised, from host.smallFlags.
        this.rowCount = partNames.length;
        for (int i = 0; i < partNames.length; ++i) {
          g.setColor(0);
          g.drawString(
              "改造" + partNames[i]
                  + " X"
                  + this.host.smallFlags[i],
              listLeft + 20,
              listTop + (i - this.scroll) * rowHeight + 20,
              0);
        }
        g.drawString(
            GameUtils.STAT_NAMES[1]
                    + ":"
                    + String.valueOf(this.host.currentUnit().stats[1])
                    + "/5000",
            listLeft + 20,
            listTop + 120,
            0);
        g.drawString(
            GameUtils.STAT_NAMES[31]
                    + ":"
                    + String.valueOf(this.host.currentUnit().stats[31])
                    + "/50000",
            listLeft + 20,
            listTop + 140,
            0);
        // The cursor row picks which stat item's bag count and description are shown.
        g.drawString(
            new StringBuffer()
                .append(GameMap.itemInfos[statItemIds[this.cursor]].name)
                .append(":")
                .append(this.host.countItem(statItemIds[this.cursor]))
                .append("/1")
                .toString(),
            listLeft + 20,
            listTop + 160,
            0);
        g.drawString(
            upgradeDescriptions[this.cursor],
            listLeft + 20,
            listTop + 180,
            0);
        return false;
      } else {
        if (this.mode == 14) {
          // Rows list the stat item names, the same items mode 14's confirm adds.
          this.rowCount = statItemIds.length;
          for (int i = 0; i < statItemIds.length; ++i) {
            g.setColor(0);
            g.drawString(
                GameMap.itemInfos[statItemIds[i]].name,
                listLeft + 20,
                listTop + (i - this.scroll) * rowHeight + 20,
                0);
          }
          g.drawString(
              new StringBuffer()
                  .append(GameMap.itemInfos[10].name)
                  .append(":")
                  .append(this.host.countItem(10))
                  .append("/1")
                  .toString(),
              listLeft + 20,
              listTop + 140,
              0);
          return false;
        }
        if (this.mode == 20) {
          // stats[46] picks the row of GameCanvas.professionNames whose second list holds the jobs
          // offered.
          int profession = this.host.currentUnit().stats[46];
          if (profession >= 3) {
            return true;
          }
          // The clip is reset to the full screen first, because the image below narrows it to a
          // strip.
          g.setClip(0, 0, 240, 320);
          this.rowCount = GameCanvas.professionNames[profession][1].length;
          for (int i = 0; i < GameCanvas.professionNames[profession][1].length; ++i) {
            g.drawString(
                GameCanvas.professionNames[profession][1][i],
                listLeft + 20,
                listTop + (i - this.scroll) * rowHeight + 20,
                0);
          }
          if (this.image == null) {
            this.image =
                GameUtils.loadImage(
                    "zyjs" + (2 + profession), 3);
          }
          int imageTop = 160;
          // The image holds 72-pixel frames stacked vertically; clipping to 72 pixels at y 160 and
          // shifting up by 72 * cursor shows the cursor's frame, so cursor 2 draws at y 16 and
          // shows image rows 144 to 215.
          g.setClip(240 - this.image.getWidth() >> 1, imageTop, 240, 72);
          g.drawImage(this.image, 240 - this.image.getWidth() >> 1, imageTop - 72 * this.cursor, 0);
        } else {
          // Modes 0 and 1 draw at most 8 options starting at scroll, each row placed relative to
          // scroll.
          int index = this.scroll;
          int shown = 0;
          while (index < this.options.length && shown < 8) {
            if (this.mode == 0) {
              int price = this.host.items[this.options[index]].value * this.host.currentUnit().priceRate(true) / 100;
              // When the bonus leaves the price unchanged only one price is shown; otherwise the
              // base value and the scaled price are shown with an arrow between them.
              if (price == this.host.items[this.options[index]].value) {
                g.drawString(
                    String.valueOf(
                        String.valueOf(
                            String.valueOf(String.valueOf(this.host.items[this.options[index]].name)
                                + "  ")
                                + price)),
                    listLeft + 20,
                    listTop + (index - this.scroll) * rowHeight + 20,
                    0);
              } else {
                g.drawString(
                    String.valueOf(
                        String.valueOf(
                            String.valueOf(
                                String.valueOf(
                                    String.valueOf(String.valueOf(String.valueOf(String.valueOf(this.host.items[this.options[index]].name)
                                        + " ")
                                        + this.host.items[this.options[index]].value)
                                        + "→")
                                        + price)))),
                    listLeft + 20,
                    listTop + (index - this.scroll) * rowHeight + 20,
                    0);
              }
            } else {
              // Bag entries are int pairs of id and count; the last matching entry wins, and an
              // absent item shows 0.
              int owned = 0;
              for (int i = 0; i < this.host.bag.size(); ++i) {
                int[] entry = (int[])this.host.bag.elementAt(i);
                if (entry[0] == this.options[index]) {
                  owned = entry[1];
                }
              }
              int price = GameMap.itemInfos[this.options[index]].price * this.host.currentUnit().priceRate(true) / 100;
              if (price == GameMap.itemInfos[this.options[index]].price) {
                g.drawString(
                    String.valueOf(
                        String.valueOf(
                            String.valueOf(
                                String.valueOf(
                                    String.valueOf(
                                        String.valueOf(String.valueOf(String.valueOf(GameMap.itemInfos[this.options[index]].name)
                                        + " ")
                                        + price)
                                        + "x")
                                        + owned)
                                        + "個"))),
                    listLeft + 20,
                    listTop + (index - this.scroll) * rowHeight + 20,
                    0);
              } else {
                g.drawString(
                    String.valueOf(
                        String.valueOf(
                            String.valueOf(
                                String.valueOf(
                                    String.valueOf(
                                        String.valueOf(
                                            String.valueOf(
                                                String.valueOf(
                                                    String.valueOf(String.valueOf(String.valueOf(String.valueOf(GameMap.itemInfos[this.options[index]].name)
                                                        + " ")
                                                        + GameMap.itemInfos[this.options[index]].price)
                                                        + "→")
                                                        + price)
                                                        + "x")
                                                        + owned)
                                                        + "個"))))),
                    listLeft + 20,
                    listTop + (index - this.scroll) * rowHeight + 20,
                    0);
              }
            }
            ++index;
            ++shown;
          }
          g.drawString(
              GameUtils.STAT_NAMES[31]
                      + ":"
                      + String.valueOf(this.host.currentUnit().stats[31]),
              listLeft + 20,
              205,
              0);
          // A second frame near the bottom describes the option under the cursor.
          int boxHeight = 75;
          int boxLeft = 10;
          int boxTop = 238;
          GameCanvas.drawFrame(g, boxLeft, boxTop, 240 - boxLeft * 2, boxHeight);
          if (this.mode == 0) {
            // Mode 0 passes stats[46] to the gear summary; mode 1 item summaries take no such
            // value.
            this.host.items[this.options[this.cursor]].drawSummary(g, boxLeft + 10, boxTop + 15, this.host.currentUnit().stats[46]);
          } else {
            GameMap.itemInfos[this.options[this.cursor]].drawSummary(g, boxLeft + 10, boxTop + 15);
          }
        }
      }
    }
    return false;
  }

  public void load(DataInputStream stream) {
    try {
      // The stream begins with the mode; only modes 0 and 1 follow it with a count and that many
      // option ids.
      this.mode = stream.readInt();
      if (this.mode < 2) {
        int count = stream.readInt();
        this.options = new int[count];
        for (int i = 0; i < count; ++i) {
          this.options[i] = stream.readInt();
        }
        // Set here because draw() does not set rowCount for the shop modes.
        this.rowCount = this.options.length;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
