/*
 * Runs one battle action on screen, frame by frame: a melee dash (mode 0), a projectile (modes 1
 * and 9), an animation over the target (modes 2 and 5), over the caster (mode 3) or over a map
 * tile (mode 4). The constructor sets the start point and the sprite's starting state from the
 * mode. The caller then calls updateAndDraw each frame until it returns true, by which time the
 * hit, skill or magic has been applied through GameMap. Repeating skills count passes or cycles in
 * stepIndex against the skill's level amount. Area skills scan tileData[2] in a square around a
 * centre tile and act on each unit found there.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

import app.item.GameMap;
import elrofen.GameCanvas;
import elrofen.GameUtils;

public class UnitController {
   int mode;
   int kind;
   int posX;
   int posY;
   GameMap world;
   BattleUnit target;
   BattleUnit self;
   /**
    * Projectile speed in pixels per frame for modes 1 and 9. offsets is built from this value
    * once, in the static block.
    */
   static int step = 4;
   static final int[][] offsets;
   int skill;
   int level;
   long startTime;
   Animation sprite;
   int animState;
   int facing;
   /**
    * Percentages of the caster's stats[2] used by skill 29, with one row per level. The columns
    * are for within one tile, within two tiles and farther, so level must be 0 to 4.
    */
   static final int[][] damageTable;
   /**
    * Counts the hits (modes 1 and 9) or the completed animation cycles (modes 2 to 4) done so far.
    */
   int stepIndex;
   /**
    * Tile used by mode 4 and set through setTarget. targetX is the row and targetY the column in
    * the tileData scan.
    */
   int targetX;
   int targetY;
   int range;
   static final int SPEED = 10;
   /**
    * Set by updateDirection and passed to the sprite only in mode 0.
    */
   int direction;
   int flipped;

   /**
    * Applies the skill's level bonus to the caster when the entry's third value is 0, and
    * otherwise to unit. It returns what that triggerEffect call returns. With no bonus data it
    * returns false, and with an empty bonus array it returns true.
    */
   boolean triggerLevelEffect(BattleUnit unit) {
      int[][] effects = GameMap.skills[this.skill].getLevelBonuses(this.level);
      if(effects == null) {
         return false;
      } else {
         // only the first effect entry is applied
         for(int i = 0; i < effects.length; ++i) {
            if(effects[i][2] == 0) {
               return this.self.triggerEffect(effects[i], GameMap.skills[this.skill].attribute);
            }

            return unit.triggerEffect(effects[i], GameMap.skills[this.skill].attribute);
         }

         return true;
      }
   }

   public void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   /**
    * Draws one frame and advances the action. Returns true once the action is over and its effect
    * has been applied, and false while it is still running. An unknown mode draws nothing and
    * always returns false.
    */
   public boolean updateAndDraw(Graphics g) {
      switch(this.mode) {
      case 0: {
         this.sprite.draw(g, this.posX, this.posY, this.animState, this.direction, this.flipped, 0, 0, null);
         // The destination is read again on every frame, so the dash follows a target that moves.
         int destX = this.target.getScreenX();
         int destY = this.target.getScreenY();
         if(Math.abs(this.posY - destY) > Math.abs(this.posX - destX)) {
            if(this.posY > destY) {
               this.posY -= 10;
               this.facing = 0;
            } else {
               this.posY += 10;
               this.facing = 1;
            }

            if(this.posX > destX) {
               // The larger gap moves by a full 10 px and the other axis by a share of it, so the
               // path is close to a straight line. Example: from (0, 0) to (30, 100), posY becomes
               // 10 and posX gains 10*30/91 = 3.
               this.posX -= 10 * Math.abs(this.posX - destX) / (Math.abs(this.posY - destY) + 1);
            } else {
               this.posX += 10 * Math.abs(this.posX - destX) / (Math.abs(this.posY - destY) + 1);
            }
         } else {
            if(this.posX > destX) {
               this.posX -= 10;
               this.facing = 0;
            } else {
               this.facing = 1;
               this.posX += 10;
            }

            if(this.posY > destY) {
               this.posY -= 10 * Math.abs(this.posY - destY) / (Math.abs(this.posX - destX) + 1);
            } else {
               this.posY += 10 * Math.abs(this.posY - destY) / (Math.abs(this.posX - destX) + 1);
            }
         }

         // Within 10 px on both axes the blow is resolved: first a critical roll, then a normal
         // hit roll, and otherwise a miss popup on the target.
         if(Math.abs(this.posY - destY) < 11 && Math.abs(this.posX - destX) < 11) {
            // Critical chance in percent is the caster's stats[11] minus a fifth of the target's
            // attributes[5], doubled when the target's stats[36] is positive. Example: 30 - 50/5 =
            // 20, or 40 when doubled.
            int critChance = this.self.stats[11] - this.target.attributes[5] / 5;
            if(this.target.stats[36] > 0) {
               critChance *= 2;
            }

            if(GameUtils.randomInt(0, 100) < critChance) {
               this.world.performAttack(this.self, this.target, true, false, 0);
               this.world.addPopupFor(0, 1, 63, this.self);
               this.world.canvas.playSoundEffect("cri");
            } else if(this.self.rollHit(this.target, 1)) {
               this.world.performAttack(this.self, this.target, false, false, 0);
            } else {
               this.world.addPopupFor(0, 1, 69, this.target);
               this.world.canvas.playSoundEffect("wuliskill");
            }

            return true;
         }
         break;
      }
      case 1:
      case 9: {
         this.sprite.draw(g, this.posX, this.posY, this.animState, 0, 0, 0, 0, null);
         int destX = this.target.getScreenX();
         // The aim point is raised by a quarter of tileSize, the same lift the constructor gives
         // posY, so start and end use the same reference height.
         int destY = this.target.getScreenY() - GameUtils.tileSize / 4;
         // The caster turns to the tile direction of the flight: on screen row+1 (0) is down-left,
         // row-1 (1) up-right, col-1 (2) up-left and col+1 (3) down-right.
         if(Math.abs(this.posY - destY) > Math.abs(this.posX - destX)) {
            if(this.posY > destY) {
               this.posY -= step;
               this.facing = 0;
            } else {
               this.posY += step;
               this.facing = 1;
            }

            if(this.posX > destX) {
               this.posX -= step * Math.abs(this.posX - destX) / (Math.abs(this.posY - destY) + 1);
               if(this.facing == 0) {
                  this.self.setFacing(2);
               } else {
                  this.self.setFacing(0);
               }
            } else {
               this.posX += step * Math.abs(this.posX - destX) / (Math.abs(this.posY - destY) + 1);
               if(this.facing == 0) {
                  this.self.setFacing(1);
               } else {
                  this.self.setFacing(3);
               }
            }
         } else {
            if(this.posX > destX) {
               this.posX -= step;
               this.facing = 0;
            } else {
               this.facing = 1;
               this.posX += step;
            }

            if(this.posY > destY) {
               this.posY -= step * Math.abs(this.posY - destY) / (Math.abs(this.posX - destX) + 1);
               if(this.facing == 0) {
                  this.self.setFacing(2);
               } else {
                  this.self.setFacing(1);
               }
            } else {
               this.posY += step * Math.abs(this.posY - destY) / (Math.abs(this.posX - destX) + 1);
               if(this.facing == 0) {
                  this.self.setFacing(0);
               } else {
                  this.self.setFacing(3);
               }
            }
         }

         // The projectile counts as arrived within step px on both axes. Mode 9 applies its skill
         // and level bonus on the first arrival and ends.
         if(Math.abs(this.posY - destY) < step + 1 && Math.abs(this.posX - destX) < step + 1) {
            if(this.mode == 9) {
               this.world.performSkill(this.self, this.target, this.skill, this.level);
               this.triggerLevelEffect(this.target);
               return true;
            }

            if(this.skill == 20) {
               // Skill 20 rolls between 500 and 1000 per level-plus-one, cuts that by the target's
               // stats[4] percent, then subtracts attributes[1]. Example: at level 1 a roll of
               // 1500 with stats[4] 20 and attributes[1] 100 gives 1500 - 300 - 100 = 1100.
               int base = GameUtils.randomInt((this.level + 1) * 500, (this.level + 1) * 1000);
               int damage = base - base * this.target.stats[4] / 100 - this.target.attributes[1];
               this.world.performAttack(this.self, this.target, false, true, damage);
            } else if(this.skill == 8) {
               // Skill 8 rolls 90 to 110 percent of the caster's stats[3], then scales it by the
               // skill's level value for stat 3 as a percentage.
               int base = GameUtils.randomInt(this.self.stats[3] * 9 / 10, this.self.stats[3] * 11 / 10);
               int damage = base * GameMap.skills[this.skill].getLevelValue(3, this.level, 1) / 100;
               this.world.performAttack(this.self, this.target, false, true, damage);
            } else {
               this.world.performMagic(this.self, this.target, this.skill, this.level);
            }

            // After each hit the projectile is pushed 16 px left, right, up, down, then not at
            // all, so the next pass has distance to travel. stepIndex indexes offsets, which has
            // five rows, so getLevelAmount for these skills must stay at 5 or below.
            this.posX += offsets[this.stepIndex][0];
            this.posY += offsets[this.stepIndex][1];
            ++this.stepIndex;
            // break keeps the projectile alive for another pass toward the target. After the last
            // pass the level bonus runs and the action ends.
            if(this.stepIndex < GameMap.skills[this.skill].getLevelAmount(this.level)) {
               break;
            }

            this.triggerLevelEffect(this.target);
            return true;
         }
         break;
      }
      case 2: {
         int destX = this.target.getScreenX();
         int destY = this.target.getScreenY() - GameUtils.tileSize / 4;
         // The effect fires only on frames where draw returns 1. Other frames just keep the
         // animation playing.
         int result = this.sprite.draw(g, destX, destY, this.animState, 0, 0, 0, 0, null);
         if(result == 1) {
            if(this.skill == 32) {
               // Example: caster stats[2] 100, attributes[4] 10, level 2 gives (50 + 40) * 2 * 4 /
               // 10 = 72 damage to each unit in the square.
               int damage = (this.self.stats[2] / 2 + this.self.attributes[4] * 4) * this.level * 4 / 10;

               // The scan covers a square of side 2*range+1 around the target tile. tileData[2]
               // holds unit index plus one, with 0 meaning empty. The caster is skipped but the
               // target itself is hit.
               for(int row = this.target.tileY - this.range; row <= this.target.tileY + this.range; ++row) {
                  for(int col = this.target.tileX - this.range; col <= this.target.tileX + this.range; ++col) {
                     // row is checked against mapWidth and col against mapHeight, matching the
                     // tileData[2][row][col] index order. The other area scans use the same
                     // checks.
                     if(row >= 0 && row < GameMap.mapWidth && col >= 0 && col < GameMap.mapHeight && this.world.tileData[2][row][col] > 0) {
                        BattleUnit hit = this.world.getUnit(this.world.tileData[2][row][col] - 1);
                        if(!hit.equals(this.self)) {
                           this.world.performAttack(this.self, hit, false, true, damage);
                        }
                     }
                  }
               }
            } else if(this.skill != 47 && this.skill != 50) {
               if(this.skill == 25) {
                  this.target.provoked = true;
                  // The scaling is written straight into the target's stats array as a percentage
                  // of the current value. Example: stats[4] 40 at a level value of 50 becomes 20.
                  this.target.stats[4] = this.target.stats[4] * GameMap.skills[this.skill].getLevelValue(4, this.level, 1) / 100;
                  this.target.stats[2] = this.target.stats[2] * GameMap.skills[this.skill].getLevelValue(2, this.level, 1) / 100;
               } else if(this.skill == 33) {
                  this.world.performSkill(this.self, this.target, this.skill, this.level);
                  this.triggerLevelEffect(this.target);
               } else if(this.skill == 34) {
                  this.world.performSkill(this.self, this.target, this.skill, this.level);
               } else if(this.skill == 0) {
                  // Skill 0 can be dodged. The miss chance is 20 plus the target's stats[8] minus
                  // the caster's accuracy, with accuracy kept at 0 or more, and a target with
                  // stats[36] above 0 cannot dodge. Example: stats[8] 10 and accuracy 15 give a
                  // miss when the roll is at most 15.
                  int accuracy = this.self.stats[9] + GameMap.skills[this.skill].getLevelValue(9, this.level, 0);
                  if(accuracy < 0) {
                     accuracy = 0;
                  }

                  if(this.target.stats[36] <= 0 && GameUtils.randomInt(0, 100) <= 20 + this.target.stats[8] - accuracy) {
                     this.world.addPopupFor(0, 1, 69, this.target);
                  } else {
                     this.world.performSkill(this.self, this.target, this.skill, this.level);
                  }
               } else if(this.skill == 41) {
                  // Skill 41 takes 95 to 105 percent of the caster's stats[2] times 1.5. The
                  // target's stats[4] percent is lowered by 20 points per level before it cuts the
                  // damage. Example: base 300, stats[4] 50, level 1 gives 300 - 300*50*80/10000 =
                  // 180, then attributes[1] is subtracted.
                  int base = GameUtils.randomInt(this.self.stats[2] * 95 / 100, this.self.stats[2] * 105 / 100) * 150 / 100;
                  int damage = base - base * this.target.stats[4] * (100 - this.level * 20) / 10000 - this.target.attributes[1];
                  this.world.performAttack(this.self, this.target, false, true, damage);
               } else if(this.skill == 1) {
                  this.world.performSkill(this.self, this.target, this.skill, this.level);
                  this.triggerLevelEffect(this.target);
               } else if(this.skill == 18) {
                  this.target.stats[4] += GameMap.skills[this.skill].getLevelValue(4, this.level, 0);
               } else if(this.skill == 17) {
                  this.world.performSkill(this.self, this.target, this.skill, this.level);
               } else if(this.skill != 38 && this.skill != 39) {
                  if(this.skill != 51 && this.skill != 52) {
                     if(this.skill == 60) {
                        this.target.stats[4] += GameMap.skills[this.skill].getLevelValue(4, this.level, 0);
                        this.world.performMagic(this.self, this.target, this.skill, this.level);
                     } else if(this.skill == 75) {
                        this.world.performSkill(this.self, this.target, this.skill, this.level);
                        this.triggerLevelEffect(this.target);
                     } else {
                        this.world.performMagic(this.self, this.target, this.skill, this.level);
                        this.triggerLevelEffect(this.target);
                     }
                  } else {
                     this.world.performMagic(this.self, this.target, this.skill, this.level);
                     this.triggerLevelEffect(this.target);
                  }
               } else {
                  this.world.performSkill(this.self, this.target, this.skill, this.level);
                  this.triggerLevelEffect(this.target);
               }
            } else {
               // Skills 47 and 50 spread their magic over the square around the target's tile
               // instead of hitting only the target.
               this.applyAreaEffect(this.target.tileY, this.target.tileX);
            }

            // Each completed animation cycle counts one step. Until getLevelAmount is reached, the
            // animation restarts at state 1.
            ++this.stepIndex;
            if(this.stepIndex >= GameMap.skills[this.skill].getLevelAmount(this.level)) {
               return true;
            }

            this.animState = 1;
            this.sprite.reset();
         }
         break;
      }
      case 3: {
         // Mode 3 plays over the caster, lifted by tileSize/4, and applies caster-centred skills
         // each time draw returns 1.
         int srcX = this.self.getScreenX();
         int srcY = this.self.getScreenY();
         srcY -= GameUtils.tileSize / 4;
         int result = this.sprite.draw(g, srcX, srcY, this.animState, 0, 0, 0, 0, null);
         if(result == 1) {
            if(this.skill == 14) {
               // Example: stats[20] 30, attributes[4] 10, level 1 heals (40/8 + 1) * (2*16 + 4) =
               // 6 * 36 = 216.
               int amount = ((this.self.stats[20] + this.self.attributes[4]) / 8 + 1) * ((this.level + 1) * 16 + 4);
               this.world.addPopupFor(0, 2, amount, this.self);
               this.self.heal(amount);
            } else if(this.skill == 19) {
               // Skill 19 works on world.currentUnit(), not on self. It sets every non-null slot's
               // durability to 100, then recalculates stats so the repair takes effect.
               for(int i = 0; i < this.world.currentUnit().slots.length; ++i) {
                  if(this.world.currentUnit().slots[i] != null) {
                     this.world.currentUnit().slots[i].durability = 100;
                  }
               }

               this.world.currentUnit().recalculateStats();
            } else if(this.skill == 3) {
               int roll = GameUtils.randomInt(0, 100);
               // One roll against the level chance decides for the whole square. On success every
               // unit in it is provoked, the caster included.
               if(roll < GameMap.skills[this.skill].getLevelChance(this.level)) {
                  for(int row = this.self.tileY - this.range; row <= this.self.tileY + this.range; ++row) {
                     for(int col = this.self.tileX - this.range; col <= this.self.tileX + this.range; ++col) {
                        if(row >= 0 && row < GameMap.mapWidth && col >= 0 && col < GameMap.mapHeight && this.world.tileData[2][row][col] > 0) {
                           this.world.getUnit(this.world.tileData[2][row][col] - 1).provoked = true;
                        }
                     }
                  }
               }
            } else if(this.skill != 24 && this.skill != 26 && this.skill != 31 && this.skill != 35 && this.skill != 40 && this.skill != 54 && this.skill != 55 && this.skill != 56 && this.skill != 59 && this.skill != 64 && this.skill != 65 && this.skill != 66 && this.skill != 70 && this.skill != 71 && this.skill != 72 && this.skill != 73 && this.skill != 74) {
               if(this.skill != 2 && this.skill != 27 && this.skill != 28 && this.skill != 44 && this.skill != 45) {
                  if(this.skill == 57) {
                     this.world.clearUnitTile(this.self);
                     this.world.placeUnitRandom(this.self, this.self.unitIndex);
                  } else if(this.skill == 58) {
                     if(GameMap.stats[21] == 0) {
                        GameUtils.gameScreen = 16;
                        GameUtils.bookmarkCount = this.level + 1;
                     } else {
                        GameCanvas.pendingDialog = 26;
                     }
                  } else if(this.skill == 29) {
                     for(int row = this.self.tileY - this.range; row <= this.self.tileY + this.range; ++row) {
                        for(int col = this.self.tileX - this.range; col <= this.self.tileX + this.range; ++col) {
                           if(row >= 0 && row < GameMap.mapWidth && col >= 0 && col < GameMap.mapHeight && this.world.tileData[2][row][col] > 0) {
                              BattleUnit hit = this.world.getUnit(this.world.tileData[2][row][col] - 1);
                              if(!hit.equals(this.self)) {
                                 int damage;
                                 // damage falls off with distance from the caster
                                 if(Math.abs(row - this.self.tileY) <= 1 && Math.abs(col - this.self.tileX) <= 1) {
                                    // Example at level 0 with caster stats[2] 100: 200 damage
                                    // within one tile, 100 within two, and 50 farther out.
                                    damage = this.self.stats[2] * damageTable[this.level][0] / 100;
                                 } else if(Math.abs(row - this.self.tileY) <= 2 && Math.abs(col - this.self.tileX) <= 2) {
                                    damage = this.self.stats[2] * damageTable[this.level][1] / 100;
                                 } else {
                                    damage = this.self.stats[2] * damageTable[this.level][2] / 100;
                                 }

                                 this.world.performAttack(this.self, hit, false, true, damage);
                              }
                           }
                        }
                     }
                  } else if(this.skill == 48) {
                     this.applyAreaEffect(this.self.tileY, this.self.tileX);
                  }
               } else if(!this.triggerLevelEffect(this.target) && this.skill == 2) {
                  int[][] effects = GameMap.skills[this.skill].getLevelBonuses(this.level);

                  for(int i = 0; i < effects.length; ++i) {
                     if(effects[i][2] == 0) {
                        this.self.removeEffect(effects[i][0]);
                     } else {
                        this.target.removeEffect(effects[i][0]);
                     }
                  }
               }
            } else {
               // Skills in the long exclusion list above do nothing here except apply their level
               // bonus.
               this.triggerLevelEffect(this.target);
            }

            ++this.stepIndex;
            if(this.stepIndex >= GameMap.skills[this.skill].getLevelAmount(this.level)) {
               return true;
            }

            this.animState = 1;
            this.sprite.reset();
         }
         break;
      }
      case 4: {
         // Tile to screen: x = (targetY - targetX) * tileSize/2 + originX, y = (targetX +
         // targetY) * tileSize/4 + originY. With tileSize 32 and tile (2, 5), that is x =
         // originX + 48 and y = originY + 56.
         int screenX = this.targetY * GameUtils.tileSize / 2 + GameMap.viewX - this.targetX * GameUtils.tileSize / 2;
         int screenY = this.targetX * GameUtils.tileSize / 4 + this.targetY * GameUtils.tileSize / 4 + GameMap.viewY;
         int result = this.sprite.draw(g, screenX, screenY - GameUtils.tileSize / 4, this.animState, 0, 0, 0, 0, null);
         if(result == 1) {
            // Only skills 46 and 49 hit the units in the square around the tile, and they skip the
            // caster. Other skills in this mode only play the animation for their cycles.
            if(this.skill == 46 || this.skill == 49) {
               for(int row = this.targetX - this.range; row <= this.targetX + this.range; ++row) {
                  for(int col = this.targetY - this.range; col <= this.targetY + this.range; ++col) {
                     if(row >= 0 && row < GameMap.mapWidth && col >= 0 && col < GameMap.mapHeight && this.world.tileData[2][row][col] > 0) {
                        BattleUnit hit = this.world.getUnit(this.world.tileData[2][row][col] - 1);
                        if(!hit.equals(this.self)) {
                           this.world.performMagic(this.self, hit, this.skill, this.level);
                        }
                     }
                  }
               }
            }

            ++this.stepIndex;
            if(this.stepIndex >= GameMap.skills[this.skill].getLevelAmount(this.level)) {
               return true;
            }

            this.animState = 1;
            this.sprite.reset();
         }
         break;
      }
      case 5: {
         int destX = this.target.getScreenX();
         int destY = this.target.getScreenY();
         destY -= GameUtils.tileSize / 4;
         int result = this.sprite.draw(g, destX, destY, this.animState, 0, 0, 0, 0, null);
         // Mode 5 plays over the target once. It applies magic and the level bonus when the
         // animation reports 1, then ends.
         if(result == 1) {
            this.world.performMagic(this.self, this.target, this.skill, this.level);
            this.triggerLevelEffect(this.target);
            return true;
         }
         break;
      }
      default:
         break;
      }

      return false;
   }

   /**
    * The start point is the caster's screen position lifted by tileSize/4. The sprite is copied
    * from GameMap.roles[13] by kind. range is read only for modes other than 0, which never use it.
    */
   public UnitController(GameMap world, int mode, int kind, BattleUnit self, BattleUnit target, int skill, int level) {
      this.world = world;
      this.self = self;
      this.target = target;
      this.skill = skill;
      this.level = level;
      this.posX = this.self.getScreenX();
      this.posY = this.self.getScreenY() - GameUtils.tileSize / 4;
      this.kind = kind;
      this.mode = mode;
      this.sprite = new Animation();
      this.sprite.copyFrom(GameMap.roles[13].getAction(this.kind));
      // Mode 0 starts at animation state 3 and picks its direction once, here. Modes 1 and 9 start
      // at state 0, and modes 2 to 5 at state 1, with the sprite reset in each case. Any other
      // mode keeps animState 0 and is not reset.
      if(this.mode == 0) {
         this.animState = 3;
         this.updateDirection(target.getScreenX(), target.getScreenY());
      } else if(this.mode != 1 && this.mode != 9) {
         if(this.mode != 2 && this.mode != 5) {
            if(this.mode == 3) {
               this.animState = 1;
               this.sprite.reset();
            } else if(this.mode == 4) {
               this.animState = 1;
               this.sprite.reset();
            }
         } else {
            this.animState = 1;
            this.sprite.reset();
         }
      } else {
         this.animState = 0;
         this.sprite.reset();
      }

      if(this.mode != 0) {
         this.range = GameMap.skills[this.skill].getLevelRange(this.level);
      }

      this.startTime = System.currentTimeMillis();
   }

   /**
    * Applies the skill's magic and level bonus to every unit, except the caster, in the square of
    * side 2*range+1 centred on the given tile. Tiles off the map are skipped. With range 1 that is
    * up to nine tiles.
    */
   void applyAreaEffect(int centerRow, int centerCol) {
      for(int row = centerRow - this.range; row <= centerRow + this.range; ++row) {
         for(int col = centerCol - this.range; col <= centerCol + this.range; ++col) {
            if(row >= 0 && row < GameMap.mapWidth && col >= 0 && col < GameMap.mapHeight && this.world.tileData[2][row][col] > 0) {
               BattleUnit hit = this.world.getUnit(this.world.tileData[2][row][col] - 1);
               if(!hit.equals(this.self)) {
                  this.world.performMagic(this.self, hit, this.skill, this.level);
                  this.triggerLevelEffect(hit);
               }
            }
         }
      }

   }

   /**
    * Picks the sprite direction (0 to 6) and the flip flag from the axis with the larger gap. A
    * gap on the other axis under half of tileSize counts as aligned, which is 16 px when
    * tileSize is 32.
    */
   void updateDirection(int destX, int destY) {
      // Example: from (100, 100) toward (90, 140) the vertical gap of 40 wins, so facing is 1. The
      // x gap of 10 is under 16, so direction is 3 and flipped is 0.
      if(Math.abs(this.posY - destY) > Math.abs(this.posX - destX)) {
         if(this.posY > destY) {
            this.facing = 0;
         } else {
            this.facing = 1;
         }

         if(this.posX > destX) {
            if(this.facing == 1) {
               if(Math.abs(this.posX - destX) < GameUtils.tileSize / 2) {
                  this.direction = 3;
               } else {
                  this.direction = 6;
               }

               this.flipped = 0;
            } else {
               if(Math.abs(this.posX - destX) < GameUtils.tileSize / 2) {
                  this.direction = 4;
               } else {
                  this.direction = 5;
               }

               this.flipped = 0;
            }
         } else if(this.facing == 1) {
            if(Math.abs(this.posX - destX) < GameUtils.tileSize / 2) {
               this.direction = 3;
               this.flipped = 0;
            } else {
               this.direction = 6;
               this.flipped = 1;
            }
         } else if(Math.abs(this.posX - destX) < GameUtils.tileSize / 2) {
            this.direction = 4;
            this.flipped = 0;
         } else {
            this.direction = 5;
            this.flipped = 1;
         }
      } else {
         // The horizontal branch also takes ties. Direction is 2 when the vertical gap is under
         // half a tile, 1 when the target is higher and 0 when it is lower. flipped is 1 whenever
         // the target is to the right.
         if(this.posX > destX) {
            this.facing = 0;
         } else {
            this.facing = 1;
         }

         if(this.posY > destY) {
            if(this.facing == 0) {
               if(Math.abs(this.posY - destY) < GameUtils.tileSize / 2) {
                  this.direction = 2;
                  this.flipped = 0;
               } else {
                  this.direction = 1;
                  this.flipped = 0;
               }
            } else if(Math.abs(this.posY - destY) < GameUtils.tileSize / 2) {
               this.direction = 2;
               this.flipped = 1;
            } else {
               this.direction = 1;
               this.flipped = 1;
            }
         } else if(this.facing == 0) {
            if(Math.abs(this.posY - destY) < GameUtils.tileSize / 2) {
               this.direction = 2;
               this.flipped = 0;
            } else {
               this.direction = 0;
               this.flipped = 0;
            }
         } else if(Math.abs(this.posY - destY) < GameUtils.tileSize / 2) {
            this.direction = 2;
            this.flipped = 1;
         } else {
            this.direction = 0;
            this.flipped = 1;
         }
      }

   }

   static {
      // Built once at class load, so the pushes use step's value at that time: 16 px each when
      // step is 4. The last row means no push.
      offsets = new int[][]{{-step * 4, 0}, {step * 4, 0}, {0, -step * 4}, {0, step * 4}, {0, 0}};
      damageTable = new int[][]{{200, 100, 50}, {300, 200, 150}, {400, 300, 200}, {450, 350, 250}, {500, 400, 300}};
   }
}
