/**
 * Runs a four-racer race minigame that is driven entirely by dispatchState events: event 1 loads
 * the map and sets up the race, 3 advances the phase machine, 4 reads the keys, 5 draws, and 6 and
 * 7 tear the race down. Each racer's energy is a fixed-point number with 8 fractional bits, and
 * getPercent turns it into the small speed value passed to Level. In phase 2 every frame steps the
 * actors, drives the other racers through updateAllActors and handleAi, then maps the object under
 * the selected racer through resolveActionType and applyAction before updateActor applies its
 * per-state rules. The static fields are shared by all these methods, and tilt and momentum form
 * one balance value for every racer. Phase 0 waits for the start animation, 2 is the race, 1 and 3
 * pause before results, 4 writes the ranking, and -1 is idle.
 */
public final class BattleGame implements GameConstants {

   /**
    * Four copies of one value each; these arrays are read only through actionTables, whose order
    * is the order handed to Level.setActionTables.
    */
   private static final int[] defaultSix = {6, 6, 6, 6};
   private static final int[] defaultOne = {1, 1, 1, 1};
   private static final int[] defaultTwentyEight = {28, 28, 28, 28};
   private static final int[] defaultFive = {5, 5, 5, 5};
   private static final int[] defaultEight = {8, 8, 8, 8};
   private static final int[] defaultNine = {9, 9, 9, 9};
   private static final int[] defaultThirteen = {13, 13, 13, 13};
   private static final int[] defaultNineteen = {19, 19, 19, 19};
   private static final int[] defaultTwenty = {20, 20, 20, 20};
   private static final int[] defaultThirty = {30, 30, 30, 30};
   private static final int[] defaultTwentyFour = {24, 24, 24, 24};
   private static final int[] defaultThree = {3, 3, 3, 3};
   private static final int[] defaultTwentyNine = {29, 29, 29, 29};
   private static final int[] defaultSeventeen = {17, 17, 17, 17};
   private static final int[] defaultTwentyThree = {23, 23, 23, 23};
   private static final int[][] actionTables;

   /**
    * stateIndex is set to 0 before every read, so only entry 1 of this sequence is used, as the
    * map id when queuing and when loading the map.
    */
   private static final int[] indexSequence = {1, 2, 3, 4};
   private static final int[][] sequenceTables;

   /**
    * Path of the map resource; dispatchState queues it with the id from sequenceTables and later
    * reads the same pair back as map bytes.
    */
   private static final String[] resourceKey;

   static {

      actionTables = new int[][]{defaultSix, defaultOne, defaultTwentyEight, defaultFive, defaultEight, defaultNine, defaultThirteen,
            defaultNineteen, defaultTwenty, defaultThirty, defaultTwentyFour, defaultThree, defaultTwentyNine, defaultSeventeen,
            defaultTwentyThree};
      sequenceTables = new int[][]{indexSequence};
      resourceKey = new String[]{"/7"};

   }
   /**
    * Decremented by Graphics2.frameTime in phases 1 and 3; setPhase arms it to 1000 when one of
    * those phases starts.
    */
   private static int phaseTimer;
   private static int phase; // Fase atual
   /**
    * Index into Level.markers of the next marker the selected racer has to pass. Only checkMarker
    * advances it, capped at Level.lastMarker; hasFinished and handleAi read it for the other
    * racers too.
    */
   private static int markerIndex;

   private static int stateIndex;

   /**
    * Per-racer ground y taken at load time. updateActor compares it with Level.getGroundY to start
    * a fall (state 12) and to land, and drawShadows draws there.
    */
   private static int[] groundLine;

   /**
    * Per-racer energy with 8 fractional bits, so energy >> 8 is the whole level. Example: 10 << 8
    * = 2560 is level 10, and getPercent gives 10 * 10 / 100 = 1. The value 1 marks an exhausted
    * racer: it reads as level 0 and is tested by handleKeys and handleAi.
    */
   private static int[] energy;

   /**
    * Set to 10 in initRace; drainEnergy treats a level below it as exhausted, and applyAction
    * resets racers to this level.
    */
   private static int minLevel;

   /**
    * Set to 65 in initRace; addEnergy keeps level + minLevel at or below it, so the stored level
    * tops out at 55.
    */
   private static int maxLevel;

   /**
    * The player's racer, set to 3 in initRace; only it reads keys, owns markerIndex and updates
    * statusText and the panels.
    */
   private static int selectedActor;
   /**
    * Per-racer index into Level.objects of the object found by Level.findObject, or -1 when none.
    * drainEnergy reads slot 3 whichever racer it drains.
    */
   private static int[] targetIndex;

   /**
    * Count of filled places in finishOrder, which is also the index of the next place to write.
    */
   static int finishCount;

   /**
    * Place-ordered racer numbers, index 0 being first; -1 marks a place not yet taken.
    */
   static int[] finishOrder;

   private static int[] scratch = new int[3];

   /**
    * Tile image passed to TileLayer.init in initRace.
    */
   private static Sprite imageSheet;

   private static Sprite iconSheet;

   /**
    * Object sprites given to Level as slot 2; its frame widths and collision boxes decide when a
    * racer counts as on an object and how steep it climbs.
    */
   private static Sprite spriteSheet;

   /**
    * Racer sprites given to Level as slot 0; the height of frame 0 places the selector above the
    * selected racer.
    */
   private static Sprite racerSheet;

   private static Sprite panelSheet;

   private static Sprite panelImage;

   private static Sprite barImage;

   private static Sprite gaugeImage;

   /**
    * Two hint panels on panelSheet. selectPanel shows one and clears the other, or shows the
    * combined animation 4 in slot 0.
    */
   private static Actor[] actorViews;

   /**
    * Panel drawn at (220, 300) whenever LevelController is not active.
    */
   private static Actor overlayView;

   private static boolean[] flags;

   /**
    * Set once the selected racer passes a type 15 marker; from then on updatePhase skips
    * updateAllActors and all racer state updates.
    */
   private static boolean finishing;

   /**
    * Balance value with 8 fractional bits. updateActor adds momentum to it each frame on balance
    * objects, and beyond plus or minus 5120 (20 whole units) the racer falls.
    */
   private static int tilt;

   private static int momentum;

   /**
    * Per-racer countdown for the AI; when it goes negative handleAi adds energy and restarts it
    * from Graphics2.randomInRange(rangeMin, rangeMax).
    */
   private static int[] cooldown;

   private static int rangeMin;

   private static int rangeMax;

   /**
    * Per-racer countdown, reduced by frame time in updateActor; drainInterval is 500 after
    * initRace.
    */
   private static int[] drainTimers;

   private static int drainInterval;

   /**
    * Shown in the HUD after "Action: ", set mostly by resolveActionType for the selected racer.
    */
   private static String statusText = "Waiting";

   /**
    * System.currentTimeMillis of the last pedal boost; in state 1 the selected racer gains 400
    * energy at most once every 150 ms.
    */
   private static long lastTime = 0L;

   /**
    * Written by panelFor as a side effect and read by selectPanel right after, so the position
    * belongs to the last action mapped.
    */
   private static int panelX = 0;

   private static int panelY = 0;

   /**
    * States 6 and 7 show the balance gauge in place of the energy bar; then text, hint panels and
    * the race bar are drawn over it.
    */
   private static void drawHud() {
      Sprite font = TextRenderer.getSmallFont();
      switch (Level.getState(selectedActor)) {
         case 6:
         case 7:
            drawGauge();
            break;
         default:
            drawEnergyBar();
            break;
      }

      font.drawText(Graphics2.graphics, new StringBuffer().append("Action: ").append(statusText).toString(),
            120, 258, 3);
      drawPanels();
      drawRaceProgress();
   }

   /**
    * Places one marker per racer on the bar at its x as a percentage of the span between marker 0
    * and marker 1, read as unsigned 16-bit values. Example: span 2000 and x 500 give progress 25,
    * drawn a quarter of the way along the bar frame's width.
    */
   private static void drawRaceProgress() {
      int top = GameCanvas.getHudSprite().getHeight(19);
      int[] bounds;
      int left = (bounds = barImage.getFrameBounds(0))[0];
      int width = bounds[2] - left;
      int start = Level.markers[0] & '\uffff';
      int length = (Level.markers[1] & '\uffff') - start;
      barImage.draw(Graphics2.graphics, 0, 120, top, 0);

      for (int i = 0; i < Level.actorCount; ++i) {
         int progress = Level.getX(i) * 100 / length;
         // the selected actor always uses the last marker frame
         int frame = 1 + i;
         if (i == selectedActor) {
            frame = 4;
         } else if (frame == 4) {
            frame = 1 + selectedActor;
         }

         // Each racer's marker sits 2 pixels lower than the one before, so markers at equal
         // progress stay apart.
         barImage.draw(Graphics2.graphics, frame, 120 + left + progress * width / 100, top + bounds[1] - 4 + 2 * i, 0);
      }

   }

   private static void drawGauge() {
      int angle;
      // Tilt is fixed point with 8 fractional bits. The needle angle is clamped to plus or
      // minus 22, so the needle stays on the gauge.
      if ((angle = tilt >> 8) < -22) {
         angle = -22;
      } else if (angle > 22) {
         angle = 22;
      }

      int gaugeWidth = gaugeImage.getWidth(2);
      // The cosine result is scaled by the gauge width and shifted down 8 bits, giving the
      // needle's horizontal offset from the gauge centre for the clamped angle.
      int offset = Graphics2.cos(angle + 65) * gaugeWidth >> 8;
      gaugeImage.draw(Graphics2.graphics, 2, 60, 300, 0);
      Graphics2.setColor(16711680);
      int center;
      // centre is the middle of gauge frame 2 drawn at x 60; the three vertical lines make a
      // needle 3 pixels wide from y 300 to 310.
      Graphics2.drawLine((center = 60 + (gaugeWidth >> 1)) - offset, 300, center - offset, 310);
      Graphics2.drawLine(center - offset + 1, 300, center - offset + 1, 310);
      Graphics2.drawLine(center - offset + 2, 300, center - offset + 2, 310);
   }

   private static void drawPanels() {
      actorViews[0].draw();
      actorViews[1].draw();
   }

   /**
    * The filled frame 1 is clipped to 220 * level / 100 pixels and frame 0 is then drawn unclipped
    * over it; pushState and popState bracket the clip change. Example: at the cap of level 55 the
    * clip is 121 pixels wide.
    */
   private static void drawEnergyBar() {
      int level = energy[selectedActor] >> 8;
      Utils.pushState();
      Graphics2.graphics.setClip(60, 300, 220 * level / 100, gaugeImage.getHeight(1) + 2);
      gaugeImage.draw(Graphics2.graphics, 1, 60, 300, 0);
      Utils.popState();
      gaugeImage.draw(Graphics2.graphics, 0, 60, 300, 0);
   }

   /**
    * Example: energy 14224 (level 55) plus 400 gives level 57; 57 + 10 exceeds 65, so energy is
    * clamped to 55 << 8 = 14080.
    */
   private static void addEnergy(int amount, int actor) {
      energy[actor] += amount;
      if ((energy[actor] >> 8) + minLevel > maxLevel) {
         energy[actor] = maxLevel - minLevel << 8;
      }

   }

   /**
    * Skips the drain while racer 3's object is of type 1 to 4. When the level drops below
    * minLevel, energy becomes 1, which reads as level 0, and a racer in state 1 is sent to state
    * 11.
    */
   private static void drainEnergy(int amount, int actor) {
      int type;
      if (targetIndex[3] != -1 && (type = getSpriteType(targetIndex[3])) <= 4 && type > 0) {
         return;
      }

      energy[actor] -= amount;
      if (energy[actor] >> 8 < minLevel) {
         energy[actor] = 1;
         if (Level.getState(actor) == 1) {
            Level.setState(11, actor, 1);
         }
      }

   }

   private static void setEnergy(int value, int actor) {
      energy[actor] = value;
   }

   /**
    * Whole level divided by 10 with truncation: levels 0 to 9 give 0, 10 gives 1, the cap of 55
    * gives 5.
    */
   private static int getPercent(int actor) {
      return (energy[actor] >> 8) * 10 / 100;
   }

   /**
    * The scene is redrawn only when GameCanvas.redrawNeeded is set, while the touch buttons are
    * registered again on every call.
    */
   private static void drawScreen() {
      if (GameCanvas.redrawNeeded) {
         Screen.drawLayer(0);
         drawShadows();
         Level.draw();
         if (phase == 2 || phase == 0) {
            drawHud();
            drawSelector();
         }

         if (!LevelController.active) {
            overlayView.draw();
         }
      }

      addTouchButtons();
   }

   /**
    * Draws a 20 by 6 ellipse at each racer's centre x and ground line; racers on an object are
    * skipped unless the object's type is 60.
    */
   private static void drawShadows() {
      for (int actor = 0; actor < Level.actorCount; ++actor) {
         int centerX = Level.getCenterX(actor);
         int groundY = groundLine[actor];
         if (targetIndex[actor] != -1) {
            switch (getSpriteType(targetIndex[actor])) {
               case 60:
                  break;
               default:
                  continue;
            }
         }

         Graphics2.setColor(0);
         Graphics2.fillArc(centerX - 10, groundY - 3, 20, 6, 0, 360);
      }

   }

   /**
    * Draws a filled downward triangle, 20 wide and 10 tall, with its tip one racer-frame height
    * above the selected racer's ground y.
    */
   private static void drawSelector() {
      int centerX = Level.getCenterX(selectedActor);
      int tipY = Level.getGroundY(selectedActor) - racerSheet.getHeight(0);
      Graphics2.setColor(16711680);
      Graphics2.fillTriangle(centerX + 10, tipY - 10, centerX, tipY, centerX - 10, tipY - 10);
   }

   /**
    * Only phases 1 and 3 arm phaseTimer; other phases leave it as it was.
    */
   private static void setPhase(int newPhase) {
      phase = newPhase;
      switch (newPhase) {
         case 1:
         case 3:
            phaseTimer = 1000;
            break;
         default:
            break;
      }
   }

   private static void syncViews() {
      actorViews[0].update(Graphics2.frameTime);
      actorViews[1].update(Graphics2.frameTime);
   }

   /**
    * Maps both actions through panelFor. When both map, slot 0 plays the combined animation 4 at x
    * 120 and the y of the second action. Otherwise the panel of whichever action mapped goes in
    * slot 0 (first) or slot 1 (second), and the other slot is cleared. Example: selectPanel(11,
    * -1) shows panel 3 at (220, 184) in slot 0 and clears slot 1.
    */
   private static void selectPanel(int firstAction, int secondAction) {
      int firstPanel = panelFor(firstAction);
      int secondPanel = panelFor(secondAction);
      if (firstPanel != -1 && secondPanel != -1) {
         if (4 != actorViews[0].animation) {
            actorViews[0].setAnimation(4, -1);
            actorViews[0].setPosition(120, panelY);
            return;
         }

      } else {
         int shown = 0;
         int hidden = 1;
         int panel;
         if (firstPanel != -1) {
            panel = firstPanel;
         } else {
            shown = 1;
            hidden = 0;
            panel = secondPanel;
         }

         // The animation is set only when it changes, so a running panel animation is not
         // restarted every frame.
         if (panel != actorViews[shown].animation) {
            actorViews[shown].setAnimation(panel, -1);
            actorViews[shown].setPosition(panelX, panelY);
         }

         actorViews[hidden].setAnimation(-1, -1);
      }
   }

   /**
    * The object's current animation number is the type code that every object switch in this class
    * tests.
    */
   private static int getSpriteType(int objectIndex) {
      return ((Actor) Level.objects[objectIndex]).animation;
   }

   /**
    * Only marker types 10 and 15 act. A type 10 marker is stepped past once the selected racer's x
    * exceeds it. A type 15 marker sets finishing, forces state 11, and once that animation ends
    * records the selected racer's place and enters phase 1.
    */
   private static void checkMarker() {
      int markerX = Level.markers[markerIndex] & '\uffff';
      switch (Level.getMarkerType(markerIndex)) {
         case 5:
            return;
         case 6:
         case 20:
            return;
         case 10:
            if (Level.getX(selectedActor) > markerX) {
               ++markerIndex;
               if (markerIndex > Level.lastMarker) {
                  markerIndex = Level.lastMarker;
               }
               return;
            }
            break;
         case 15:
            if (Level.getX(selectedActor) > markerX) {
               finishing = true;
               // Setting state 11 returns at once, so isAnimationDone is checked only on a later
               // call, after the animation has started.
               if (Level.getState(selectedActor) != 11) {
                  Level.setState(11, selectedActor, 1);
                  return;
               }

               if (Level.isAnimationDone(selectedActor)) {
                  ++markerIndex;
                  if (markerIndex > Level.lastMarker) {
                     markerIndex = Level.lastMarker;
                  }

                  // finishOrder holds four slots, so a fifth finisher would overflow it.
                  finishOrder[finishCount++] = selectedActor;
                  setPhase(1);
               }
            }
            break;
         case 22:
            return;
         default:
            break;
      }

   }

   private static void updatePhase() {
      if (overlayView != null) {
         overlayView.update(Graphics2.frameTime);
      }

      switch (phase) {
         case 0:
            // Until the start animation ends, the selected racer is held with motion 3 at speed 0
            // while camera and layers follow. Then every racer starts at energy (10 + 15) << 8 =
            // 6400, level 25 and speed 2, and enters state 1.
            if (ButtonInput.gameSprite.isFinished()) {
               setPhase(2);

               for (int actor = 0; actor < Level.actorCount; ++actor) {
                  setEnergy(minLevel + 15 << 8, actor);
                  Level.setSpeed(getPercent(actor), 1, actor);
                  applyAction(1, actor);
               }

               GameState.playSound(0, 39, 1);
            }

            Level.setMotion(3, 0, selectedActor);
            Screen.updateCamera();
            Level.updateLayers();
            break;
         case 1:
         case 3:
            // Once the timer runs out, phase 1 reports a win and any other phase here a loss, the
            // results timer starts, and phase 4 follows.
            phaseTimer -= Graphics2.frameTime;
            if (phaseTimer < 0) {
               ButtonInput.setWon(phase == 1);
               ButtonInput.startTimer(0, false);
               phaseTimer = 5 * 1200;
               ButtonInput.hideCursor();
               setPhase(4);
               return;
            }
            break;
         case 2:
            Screen.updateCamera();

            // A racer with speed 0 in state 10 is not stepped; every other racer is.
            for (int actor = 0; actor < Level.actorCount; ++actor) {
               if (getPercent(actor) != 0 || Level.getState(actor) != 10) {
                  Level.step(actor);
               }
            }

            Level.refresh();
            syncViews();
            // After the finish line the racers are still stepped and the marker checked, but no
            // state logic or AI runs.
            if (!finishing) {
               updateAllActors();
               targetIndex[selectedActor] = Level.findObject(selectedActor, 3);
               // For types 42 and 95 the found object counts only while the racer's centre is
               // inside a narrowed window of the object's sprite width. Example: type 42, frame 57
               // width 64, object x 100: the centre must be 108 to 160.
               if (targetIndex[selectedActor] != -1) {
                  switch (getSpriteType(targetIndex[selectedActor])) {
                     case 42: {
                        int objectWidth = spriteSheet.getWidth(57);
                        int centerX = Level.getCenterX(selectedActor);
                        int objectX = ((Actor) Level.objects[targetIndex[selectedActor]]).x;
                        if (centerX >= objectX + 8 && centerX <= objectX + objectWidth - 4) {
                           break;
                        }
                        targetIndex[selectedActor] = -1;
                        break;
                     }
                     case 95: {
                        int objectWidth = spriteSheet.getWidth(67);
                        int centerX = Level.getCenterX(selectedActor);
                        int objectX = ((Actor) Level.objects[targetIndex[selectedActor]]).x;
                        if (centerX >= objectX + 4 && centerX <= objectX + objectWidth - 24) {
                           break;
                        }
                        targetIndex[selectedActor] = -1;
                        break;
                     }
                     default:
                        break;
                  }
               }

               int action;
               // applyAction runs only when the resolved state differs from the current one, so
               // its energy resets happen once per change and not every frame.
               if (targetIndex[selectedActor] != -1
                     && (action = resolveActionType(targetIndex[selectedActor], selectedActor)) != Level.getState(selectedActor)) {
                  applyAction(action, selectedActor);
               }

               updateActor(selectedActor);
            }

            checkMarker();
            return;
         // Fills the empty places from last to first with the lowest racer numbers not yet placed.
         // Example: {3, -1, -1, -1} becomes {3, 2, 1, 0}. Each racer then gets 4 - place, so first
         // scores 4 and last 1, written at the entry that slots picks for its player slot.
         case 4: {
            int[] ranking = ButtonInput.getSlotValues();
            int[] slots = new int[]{3, 1, 2, 0};

            // fill unfinished places with the first actors not yet ranked
            for (int place = finishOrder.length - 1; place > -1; --place) {
               for (int candidate = 0; finishOrder[place] == -1; ++candidate) {
                  if (!Utils.containsValue(finishOrder, finishOrder.length, candidate)) {
                     finishOrder[place] = candidate;
                     break;
                  }
               }
            }

            for (int place = finishOrder.length - 1; place > -1; --place) {
               ranking[slots[Level.getPlayerSlot(finishOrder[place])]] = 4 - place;
            }

            ButtonInput.closeGame();
            setPhase(-1);
            return;
         }
         default:
            break;
      }

   }

   /**
    * State 1 keeps the current energy but brings a racer at exactly 0 back to level 10. Every
    * other state starts with flag 1 and energy reset to minLevel << 8.
    */
   private static void applyAction(int action, int actor) {
      switch (action) {
         case 1:
            if (energy[actor] == 0) {
               setEnergy(10 << 8, actor);
            }

            Level.setState(action, actor, -1);
            return;
         // Entering balance state 6 or 10 resets energy to minLevel and clears the shared balance
         // values. tilt and momentum are single fields for all actors.
         case 6:
         case 10:
            Level.setState(action, actor, -1);
            // setEnergy(0) followed by addEnergy(minLevel << 8) sets energy to minLevel << 8, which
            // is 2560.
            setEnergy(0, actor);
            addEnergy(minLevel << 8, actor);
            momentum = 0;
            tilt = 0;
            return;
         default:
            Level.setState(action, actor, 1);
            setEnergy(0, actor);
            addEnergy(minLevel << 8, actor);
            return;
      }

   }

   /**
    * Applies one frame of the racer's current state: leaving jumps, falls and balance, sliding
    * along slopes and moving the racer by fixed steps. The drain check at the end runs whatever
    * the state.
    */
   private static void updateActor(int actor) {
      int motion = 0;
      // The timer drains every frame. When it goes negative, 100 is subtracted from energy at the
      // end and the timer restarts from drainInterval.
      drainTimers[actor] -= Graphics2.frameTime;
      actionSwitch:
      switch (Level.getState(actor)) {
         case 0:
         case 6:
         case 10:
            // With no object underneath, a racer in state 6 leaves balance for running or, with
            // speed 0, for idle. A racer in state 0 or 10 with speed 1 or more is set back to 2560
            // energy and starts running.
            if (targetIndex[actor] == -1) {
               int percent = getPercent(actor);
               if (Level.getState(actor) != 0 && Level.getState(actor) != 10) {
                  int speed;
                  Level.setSpeed(speed = getPercent(actor), 1, actor);
                  if (speed != 0) {
                     Level.setState(1, actor, -1);
                  } else {
                     Level.setState(0, actor, -1);
                     if (actor == selectedActor) {
                        statusText = Graphics2.getString(254);
                        selectPanel(11, -1);
                     }
                  }
               } else if (percent != 0) {
                  setEnergy(10 << 8, actor);
                  Level.setState(1, actor, -1);
               }
            }

            // On balance objects momentum may get a random kick of -1, 0 or 1 while it is between
            // -1 and 1, with a 30 percent chance. Once nonzero it grows by 1 in size each frame
            // and is added to tilt. Example: momentum 1 becomes 2, then 3, so tilt rises by 2,
            // then 3.
            if (targetIndex[actor] != -1) {
               switch (getSpriteType(targetIndex[actor])) {
                  case 42:
                  case 43:
                  case 44:
                  case 58:
                  case 59:
                  case 93:
                  case 94:
                  case 95: {
                     if (momentum > -2 && momentum < 2
                           && Utils.randomBelow(100) < 30) {
                        momentum = (Utils.randomBelow(3) - 1) * 1;
                     }

                     if (momentum > 0) {
                        ++momentum;
                     } else if (momentum < 0) {
                        --momentum;
                     }

                     tilt = tilt + momentum;
                     // losing balance makes the actor fall
                     if (tilt < -5120 || tilt > 5120) {
                        Level.setState(4, actor, 1);
                        tilt = 0;
                        momentum = 0;
                     }

                     Level.setMotion(1, 1, actor);
                     break;
                  }
                  case 60: {
                     int[] box = new int[4];
                     // Once the racer's x reaches the object's x plus the left edge of collision
                     // box 2, it moves at motion 1 speed 15.
                     spriteSheet.getCollisionBox(getSpriteType(targetIndex[actor]), 0, 2, box, 0);
                     if (box[0] + Level.getObjectX(targetIndex[actor]) <= Level.getX(actor)) {
                        Level.setMotion(1, 15, actor);
                        if (actor == selectedActor) {
                           statusText = Graphics2.getString(254);
                           selectPanel(11, -1);
                        }
                     }
                     break;
                  }
                  default:
                     break;
               }
            }
            break;
         case 2:
            // After the state 2 animation the racer lands in state 8, moved 35 forward.
            if (Level.isAnimationDone(actor)) {
               Level.setState(8, actor, 1);
               int x = Level.getX(actor);
               x += 35;
               Level.setPosition(x, Level.getY(actor), actor);
               if (targetIndex[actor] == -1) {
               }
            }
            break;
         case 3: {
            // Without an object, state 3 returns to running with at least 2560 energy; over a type
            // 60 object a collision switches to state 13. In every case the racer moves 12 forward
            // this frame.
            if (targetIndex[actor] == -1) {
               if (getPercent(actor) == 0) {
                  setEnergy(10 << 8, actor);
                  Level.setSpeed(getPercent(actor), 1, actor);
               }

               Level.setState(1, actor, -1);
            } else {
               switch (getSpriteType(targetIndex[actor])) {
                  case 60:
                     if (Level.collides(actor, 0, targetIndex[actor], 0)) {
                        Level.setState(13, actor, 1);
                     }
                     break;
                  default:
                     break;
               }
            }

            int x = Level.getX(actor);
            x += 12;
            Level.setPosition(x, Level.getY(actor), actor);
            break;
         }
         case 4:
            // The state 4 fall animation runs to its end before state 5 begins.
            if (Level.isAnimationDone(actor)) {
               Level.setState(5, actor, 1);
            }
            break;
         case 5:
            // Over a balance object a finished state 5 goes back to balance state 6. Any object
            // type breaks out here, so the idle switch below runs only with no object underneath.
            if (targetIndex[actor] != -1) {
               switch (getSpriteType(targetIndex[actor])) {
                  case 42:
                  case 43:
                  case 44:
                  case 93:
                  case 94:
                  case 95:
                     if (Level.isAnimationDone(actor)) {
                        Level.setState(6, actor, -1);
                     }
                  default:
                     break actionSwitch;
               }
            }

            if (Level.isAnimationDone(actor)) {
               Level.setState(0, actor, -1);
               statusText = Graphics2.getString(254);
               selectPanel(11, -1);
            }
            break;
         case 8: {
            // Without an object the racer runs if it has speed, or goes idle when the animation
            // ends; on an object its speed and motion follow its energy.
            int percent = getPercent(actor);
            if (targetIndex[actor] == -1) {
               if (percent != 0) {
                  Level.setState(1, actor, -1);
               } else if (Level.isAnimationDone(actor)) {
                  Level.setState(0, actor, -1);
                  if (actor == selectedActor) {
                     statusText = Graphics2.getString(254);
                     selectPanel(11, -1);
                  }
               }
            } else {
               Level.setSpeed(percent, 1, actor);
               Level.setMotion(1, percent, actor);
            }
            break;
         }
         case 11:
            // State 11 is entered from drainEnergy, finish markers and handleAi; once its
            // animation ends the racer runs or idles by speed.
            if (Level.isAnimationDone(actor)) {
               if (getPercent(actor) != 0) {
                  Level.setState(1, actor, -1);
               } else {
                  Level.setState(0, actor, -1);
                  if (actor == selectedActor) {
                     statusText = Graphics2.getString(254);
                     selectPanel(11, -1);
                  }
               }
            }
            break;
         case 12:
            // While the ground y is at or above groundLine the racer keeps falling with motion 2
            // at speed 9. Once below it, the racer snaps to groundLine plus the tile ground offset
            // and lands in state 8.
            if (Level.getGroundY(actor) <= groundLine[actor]) {
               Level.setMotion(1, getPercent(actor), actor);
               Level.setMotion(2, 9, actor);
               break;
            }

            Level.setPosition(Level.getX(actor), groundLine[actor] + TileLayer.getGroundOffset(0), actor);
            Level.setState(8, actor, 1);
            break;
         case 13:
            // On a type 60 object the vertical speed is 15 times the slope height/width of
            // collision box 1, worked in fixed point, and the horizontal speed is 15. Example: a
            // box 40 wide and 20 high gives slope 0.5, so half of 15 upward. Without an object the
            // racer runs again at 2560 energy, moved 12 forward.
            if (targetIndex[actor] != -1) {
               switch (getSpriteType(targetIndex[actor])) {
                  case 60: {
                     int[] box = new int[4];
                     spriteSheet.getCollisionBox(getSpriteType(targetIndex[actor]), 0, 1, box, 0);
                     int slope = Graphics2.divide(Graphics2.toFixed(box[3]),
                           Graphics2.toFixed(box[2]));
                     Level.setMotion(2, Graphics2.fromFixed(Graphics2.mulFixed(Graphics2.toFixed(15), slope)), actor);
                     Level.setMotion(1, 15, actor);
                     break;
                  }
                  default:
                     break;
               }
               break;
            }

            setEnergy(10 << 8, actor);
            Level.setState(1, actor, -1);
            int x = Level.getX(actor);
            x += 12;
            Level.setPosition(x, Level.getY(actor), actor);
            break;
         case 14:
            // When the climb animation on type 58 or 59 ends, the racer is moved right by the box
            // width and up by its height, enters balance state 6, and the combined panel is shown.
            if (targetIndex[actor] != -1) {
               switch (getSpriteType(targetIndex[actor])) {
                  case 58:
                  case 59:
                     if (Level.isAnimationDone(actor)) {
                        int[] box = new int[4];
                        spriteSheet.getCollisionBox(getSpriteType(targetIndex[actor]), 0, 1, box, 0);
                        Level.setPosition(Level.getX(actor) + box[2],
                              Level.getY(actor) - box[3], actor);
                        Level.setState(6, actor, -1);
                        selectPanel(10, 12);
                     }
                  default:
                     break actionSwitch;
               }
            }
            break;
         default:
            // Any state reaching here other than 1 is settled into running or idle by speed, and
            // the selected racer's hint is reset each frame.
            int percent = getPercent(actor);
            if (Level.getState(actor) != 1
                  && Level.getState(actor) != 12
                  && Level.getState(actor) != 0
                  && Level.getState(actor) != 8) {
               if (percent != 0) {
                  Level.setState(1, actor, -1);
               } else {
                  Level.setState(0, actor, 1);
               }
            }

            if (actor == selectedActor) {
               statusText = Graphics2.getString(254);
               selectPanel(11, -1);
            }

            // Types 29 to 31 cap speed at 1 and reset energy to 2560. While colliding with speed,
            // the racer moves along the slope of collision box 1; objectFlags 1 chooses motion
            // channel 2, any other value channel 0. Other object types skip this part.
            if (targetIndex[actor] != -1) {
               switch (getSpriteType(targetIndex[actor])) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                     break;
                  case 29:
                  case 30:
                  case 31:
                     if (percent > 1) {
                        percent = 1;
                        setEnergy(10 << 8, actor);
                     }
                     break;
                  default:
                     break actionSwitch;
               }

               if (Level.collides(actor, 0, targetIndex[actor], 0)) {
                  if (percent != 0) {
                     int[] box = new int[4];
                     spriteSheet.getCollisionBox(getSpriteType(targetIndex[actor]), 0, 1, box, 0);
                     int slope = Graphics2.divide(Graphics2.toFixed(box[3]),
                           Graphics2.toFixed(box[2]));
                     int velocity = Graphics2.mulFixed(Graphics2.toFixed(percent), slope);
                     Level.setMotion(Level.objectFlags[targetIndex[actor]] == 1 ? 2 : 0,
                           Graphics2.fromFixed(velocity), actor);
                  } else {
                     Level.setState(0, actor, 1);
                  }
               } else if (percent != 0) {
                  Level.setState(1, actor, -1);
               } else {
                  Level.setState(0, actor, 1);
               }
            } else if (Level.getGroundY(actor) != groundLine[actor]) {
               Level.setState(12, actor, 1);
            }
            break;
      }

      // Example: with drainInterval 500 the racer loses 100 energy, under half a level, each time
      // 500 of frame time has passed.
      if (drainTimers[actor] < 0) {
         drainEnergy(100, actor);
         drainTimers[actor] = drainInterval;
      }

   }

   /**
    * Drives every racer except the selected one. The first time one is found past the finish
    * marker it records its place and takes state 0 or 9 at random. The state check keeps it from
    * being recorded again while it stays in either state.
    */
   private static void updateAllActors() {
      for (int actor = 0; actor < Level.actorCount; ++actor) {
         if (actor != selectedActor) {
            targetIndex[actor] = Level.findObject(actor, 3);
            if (hasFinished(actor)) {
               if (Level.getState(actor) != 0 && Level.getState(actor) != 9) {
                  Level.setState(Graphics2.randomInRange(0, 100) > 30 ? 0
                        : 9, actor, 1);
                  finishOrder[finishCount++] = actor;
               }
            } else {
               if (targetIndex[actor] != -1) {
                  switch (getSpriteType(targetIndex[actor])) {
                     case 42: {
                        int objectWidth = spriteSheet.getWidth(57);
                        int centerX = Level.getCenterX(actor);
                        int objectX = ((Actor) Level.objects[targetIndex[actor]]).x;
                        if (centerX >= objectX + 8 && centerX <= objectX + objectWidth - 4) {
                           break;
                        }
                        targetIndex[actor] = -1;
                        break;
                     }
                     case 95: {
                        int objectWidth = spriteSheet.getWidth(67);
                        int centerX = Level.getCenterX(actor);
                        int objectX = ((Actor) Level.objects[targetIndex[actor]]).x;
                        if (centerX >= objectX + 4 && centerX <= objectX + objectWidth - 24) {
                           break;
                        }
                        targetIndex[actor] = -1;
                        break;
                     }
                     default:
                        break;
                  }
               }

               int action;
               if (targetIndex[actor] != -1
                     && (action = resolveActionType(targetIndex[actor], actor)) != Level.getState(actor)) {
                  applyAction(action, actor);
               }

               updateActor(actor);
               handleAi(actor);
            }
         }
      }

   }

   /**
    * True only when the current marker is type 15 and the racer's x is past it; case 15 falls
    * through to return false otherwise. markerIndex follows the selected racer, so other racers
    * can finish only once it has reached the finish marker.
    */
   private static boolean hasFinished(int actor) {
      if (markerIndex == 0) {
         return false;
      } else {
         int markerX = Level.markers[markerIndex] & '\uffff';
         switch (Level.getMarkerType(markerIndex)) {
            case 15:
               if (Level.getX(actor) > markerX) {
                  return true;
               }
            default:
               return false;
         }
      }
   }

   /**
    * Gives the other racers randomised play in phase 2. In state 0 over jump objects, each frame
    * where nextRandom() % 2 is 1 starts state 2 or 3. Otherwise such a frame starts moving,
    * reviving an exhausted racer. States 1 and 10 add 300 energy whenever the cooldown expires.
    */
   private static void handleAi(int actor) {
      if (phase == 2) {
         int mode = Level.getMotionMode(actor);
         int speed = 0;
         cooldown[actor] -= Graphics2.frameTime;
         switch (Level.getState(actor)) {
            case 0: {
               int target;
               if ((target = targetIndex[actor]) != -1) {
                  switch (getSpriteType(target)) {
                     case 8:
                     case 21:
                     case 22:
                     case 23:
                     case 25:
                        if (Graphics2.nextRandom() % 2 == 1
                              && Level.getState(actor) != 2) {
                           Level.setState(2, actor, 1);
                        }
                        break;
                     case 10:
                     case 37:
                        if (Graphics2.nextRandom() % 2 == 1
                              && Level.getState(actor) != 2) {
                           Level.setState(3, actor, 1);
                        }
                        break;
                     case 60:
                        if (Graphics2.nextRandom() % 2 == 1) {
                           Level.setState(3, actor, 1);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               }

               if (Graphics2.nextRandom() % 2 == 1) {
                  mode = 1;
                  if (energy[actor] == 1) {
                     setEnergy(10 << 8, actor);
                  }

                  Level.setSpeed(speed = getPercent(actor), 1, actor);
               }
               break;
            }
            case 1:
               mode = 1;
               Level.setSpeed(speed = getPercent(actor), 1, actor);
               if (cooldown[actor] < 0) {
                  addEnergy(300, actor);
                  cooldown[actor] = Graphics2.randomInRange(rangeMin, rangeMax);
               }
               break;
            case 6: {
               mode = 1;
               Level.setSpeed(0, 1, actor);
               if (tilt >= -3840 && tilt <= 3840) {
               }
               break;
            }
            case 10:
               mode = 1;
               if ((speed = getPercent(actor)) == 0) {
                  setEnergy(10 << 8, actor);
               }

               if (cooldown[actor] < 0) {
                  addEnergy(300, actor);
                  cooldown[actor] = Graphics2.randomInRange(rangeMin, rangeMax);
               }

               Level.setSpeed(speed, 1, actor);
               break;
            default:
               break;
         }

         // A racer past the current marker is forced into state 11. The chosen mode, by default
         // Level.getMotionMode, and the speed, by default 0, are then applied.
         int markerX = Level.markers[markerIndex] & '\uffff';
         if (Level.getX(actor) > markerX && Level.getState(actor) != 11) {
            Level.setState(11, actor, 1);
         }

         Level.setMotion(mode, speed, actor);
         Screen.updateCamera();
      }

   }

   /**
    * Returns the state the racer should be in for the object type under it, or the current state
    * for types 27, 41 and unknown types. For the selected racer it also sets statusText and the
    * hint panels. Example: a racer in state 1 on type 58 resolves to 14, and applyAction then
    * resets its energy to 2560.
    */
   private static int resolveActionType(int objectIndex, int actor) {
      int state;
      int result = state = Level.getState(actor);
      switch (getSpriteType(objectIndex)) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 12:
         case 13:
         case 14:
         case 15:
            if (actor == selectedActor) {
               statusText = Graphics2.getString(254);
               selectPanel(11, -1);
            }

            result = 1;
            break;
         case 8:
         case 9:
         case 10:
         case 23:
         case 37:
         case 60:
            if (actor == selectedActor) {
               statusText = Graphics2.getString(255);
               selectPanel(8, -1);
            }

            // Jump objects keep the jump-related states 0, 2, 3, 8 and 13 as they are; any other
            // state drops to idle 0.
            if (state != 3 && state != 2 && state != 8
                  && state != 13 && state != 0) {
               result = 0;
               break;
            }

            result = state;
            break;
         case 18:
         case 19:
         case 45:
         case 48:
            if (actor == selectedActor) {
               statusText = Graphics2.getString(256);
               selectPanel(14, -1);
            }

            result = 10;
            break;
         case 22:
            if (actor == selectedActor) {
               statusText = "Plataformas";
               selectPanel(8, -1);
            }

            result = 3;
            break;
         case 27:
         case 41:
            break;
         case 29:
         case 30:
         case 31:
            if (actor == selectedActor) {
               statusText = "Slow speed ";
               selectPanel(10, 12);
            }

            result = 1;
            break;
         case 42:
         case 43:
         case 44:
         case 93:
         case 94:
         case 95:
            // Balance objects lead to state 6 except while idle or during the fall states 4 and 5.
            if (state != 5 && state != 4 && state != 0) {
               result = 6;
            }

            if (actor == selectedActor) {
               if (state == 0) {
                  statusText = Graphics2.getString(254);
                  selectPanel(11, -1);
                  break;
               }

               statusText = Graphics2.getString(257);
               selectPanel(10, 12);
            }
            break;
         case 55:
            if (actor == selectedActor) {
               statusText = Graphics2.getString(256);
               selectPanel(14, -1);
            }

            result = 2;
            break;
         case 58:
         case 59:
            if (actor == selectedActor) {
               statusText = (new StringBuffer()).append(Graphics2.getString(255))
                     .append(" and ").append(Graphics2.getString(257)).toString();
            }

            // Climb objects lead to state 14 unless the racer is falling, balancing or already
            // climbing; a racer in state 5 goes straight to balance 6.
            if (state != 5 && state != 4 && state != 6 && state != 14) {
               if (actor == selectedActor) {
                  selectPanel(8, -1);
               }

               result = 14;
               break;
            }

            if (state == 5) {
               result = 6;
               break;
            }

            if (actor == selectedActor) {
               selectPanel(10, 12);
            }

            result = state;
            break;
         default:
            if (actor == selectedActor) {
               statusText = " Unknow action";
            }
            break;
      }

      return result;
   }

   /**
    * Reads keys for the selected racer in phase 2 and sets its motion mode and speed at the end.
    * The key codes are tested as given.
    */
   private static void handleKeys() {
      if (phase == 2) {
         int mode = Level.getMotionMode(selectedActor);
         int speed = 0;
         switch (Level.getState(selectedActor)) {
            case 0:
               // Keys 8 or 1 over a jump object start state 2 or 3, play a sound and restart the
               // boost clock. Otherwise keys 12 or 4 start moving when there is no object or a
               // type 1 to 4 or 12 to 15 object.
               if (!Graphics2.isKeyDown(8) && !Graphics2.isKeyDown(1)) {
                  if (Graphics2.isKeyDown(12) || Graphics2.isKeyDown(4)) {
                     if (targetIndex[selectedActor] == -1) {
                        mode = 1;
                        if (energy[selectedActor] == 1) {
                           setEnergy(10 << 8, selectedActor);
                        }

                        Level.setSpeed(speed = getPercent(selectedActor), 1,
                              selectedActor);
                     } else {
                        switch (getSpriteType(targetIndex[selectedActor])) {
                           case 1:
                           case 2:
                           case 3:
                           case 4:
                           case 12:
                           case 13:
                           case 14:
                           case 15:
                              mode = 1;
                              lastTime = System.currentTimeMillis();
                              if (energy[selectedActor] == 1) {
                                 setEnergy(10 << 8, selectedActor);
                              }

                              Level.setSpeed(speed = getPercent(selectedActor),
                                    1, selectedActor);
                              break;
                           default:
                              break;
                        }
                     }
                  }
               } else if (targetIndex[selectedActor] != -1) {
                  switch (getSpriteType(targetIndex[selectedActor])) {
                     case 8:
                     case 21:
                     case 22:
                     case 23:
                     case 25:
                        Level.setState(2, selectedActor, 1);
                        break;
                     case 10:
                     case 37:
                     case 60:
                        Level.setState(3, selectedActor, 1);
                        break;
                     default:
                        break;
                  }

                  GameState.playSound(0, 38, 1);
                  lastTime = System.currentTimeMillis();
               }
               break;
            case 1:
               mode = 1;
               // In state 1 energy rises by 400 whenever more than 150 ms have passed since
               // lastTime; no key is tested here.
               if (System.currentTimeMillis() - lastTime > 150L) {
                  addEnergy(400, selectedActor);
                  lastTime = System.currentTimeMillis();
               }

               Level.setSpeed(speed = getPercent(selectedActor), 1, selectedActor);
               break;
            case 6: {
               mode = 1;
               Level.setSpeed(0, 1, selectedActor);
               // The last key 10 or 3 pushes momentum down and 12 or 4 pushes it up, by 8, or by
               // 16 once tilt is beyond plus or minus 3840 (15 whole units).
               int step = 8;
               if (tilt < -3840 || tilt > 3840) {
                  step = 16;
               }

               int key;
               if ((key = Graphics2.getLastKey()) == 10 || key == 3) {
                  momentum = momentum - step;
               } else if (key == 12 || key == 4) {
                  momentum = momentum + step;
               }
               break;
            }
            case 10:
               mode = 1;
               // Keys 14 or 2 add 300 energy on every frame they are held, after first reviving an
               // exhausted racer to level 10.
               if (Graphics2.isKeyDown(14) || Graphics2.isKeyDown(2)) {
                  if (getPercent(selectedActor) == 0) {
                     setEnergy(10 << 8, selectedActor);
                  }

                  addEnergy(300, selectedActor);
               }

               Level.setSpeed(speed = getPercent(selectedActor), 1, selectedActor);
               break;
            case 14:
               if (Graphics2.isKeyDown(14) || Graphics2.isKeyDown(2)) {
                  addEnergy(300, selectedActor);
               }
               break;
            default:
               break;
         }

         Level.setMotion(mode, speed, selectedActor);
      }

   }

   /**
    * Event 1 is polled until ResourceLoader.loadNext returns false, then builds the race once.
    * Event 6 only tears down. Event 7 tears down and then breaks out to queue the two resources
    * for the next load: "/8" with id 14 and the map.
    */
   public static void dispatchState(int event) {
      switch (event) {
         case 0:
            break;
         case 1:
            if (!ResourceLoader.loadNext()) {
               initRace();
               // The map has to be loaded before the per-racer arrays below, because they are
               // sized by Level.actorCount.
               Level.loadMap((byte[]) ResourceLoader.getResource(
                     resourceKey[0], sequenceTables[0][stateIndex]), 4);
               Level.setSprite(3, iconSheet);
               Level.setSprite(2, spriteSheet);
               Level.setSprite(0, racerSheet);
               Level.setActionTables(actionTables);
               flags = new boolean[Level.actorCount];
               energy = new int[Level.actorCount];
               targetIndex = new int[Level.actorCount];
               groundLine = new int[Level.actorCount];
               cooldown = new int[Level.actorCount];
               drainTimers = new int[Level.actorCount];

               for (int actor = 0; actor < Level.actorCount; ++actor) {
                  Level.setState(0, actor, -1);
                  flags[actor] = false;
                  targetIndex[actor] = -1;
                  drainTimers[actor] = drainInterval;
               }

               // Camera and layers are updated here, before groundLine is filled from
               // Level.getGroundY and Level.getY.
               Screen.follow(selectedActor, 2);
               Screen.updateCamera();
               Level.updateLayers();
               Level.refresh();

               for (int actor = 0; actor < Level.actorCount; ++actor) {
                  // Palettes follow the same swap as the race bar: the selected racer gets 3 and
                  // racer 3 takes the selected racer's number.
                  int palette = 0 + actor;
                  // groundLine holds each actor's ground y. The selected actor's value comes from y
                  // minus the ground offset instead.
                  groundLine[actor] = Level.getGroundY(actor);
                  if (actor == selectedActor) {
                     groundLine[actor] = Level.getY(actor) - TileLayer.getGroundOffset(0);
                     palette = 3;
                  } else if (palette == 3) {
                     palette = 0 + selectedActor;
                  }

                  Level.setPalette(actor, palette);
               }

               ResourceLoader.finishLoading();
               return;
            }
            return;
         case 2:
            return;
         case 3:
            updatePhase();
            return;
         case 4:
            handleKeys();
            return;
         case 5:
            drawScreen();
            return;
         case 6:
            resetState();
            return;
         case 7:
            if (LevelController.active) {
               TextPager.reset();
               LevelController.jumpTo(0);
               TextPager.setPage(0);
            }

            ButtonInput.hideCursor();
            ButtonInput.setPlayerScore(0);
            ButtonInput.clearScreenBuffer();
            statusText = "Wait";
            resetState();
            break;
         default:
            return;
      }

      stateIndex = 0;
      byte[] types = new byte[]{8, 7};
      String[] paths = new String[]{"/8", resourceKey[0]};
      int[] ids = new int[]{14, sequenceTables[0][stateIndex]};
      ResourceLoader.beginCategory(13);
      ResourceLoader.queue(types, paths, ids, 2);
      Graphics2.resetKeys();
      ButtonInput.startTimer(0, false);
   }

   /**
    * phase -1 makes updatePhase do nothing and drawScreen skip the HUD. Level, Screen and the
    * keypad keys are released after the references are dropped.
    */
   private static void resetState() {
      stateIndex = 0;
      phase = -1;
      markerIndex = 0;
      stateIndex = 0;
      finishOrder = null;
      imageSheet = null;
      iconSheet = null;
      spriteSheet = null;
      racerSheet = null;
      panelSheet = null;
      barImage = null;
      gaugeImage = null;
      actorViews = null;
      overlayView = null;
      flags = null;
      groundLine = null;
      panelImage = null;
      targetIndex = null;
      energy = null;
      flags = null;
      cooldown = null;
      scratch[0] = 0;
      scratch[1] = 0;
      scratch[2] = 0;
      Level.release();
      Screen.reset(0);
      KeypadMenu.releaseKeys();
   }

   /**
    * Reads ids 1 to 12 of "/8", so it runs only after the loader finished. It resets places,
    * phase, markers and balance, builds the panels and picks the AI boost interval from
    * aiIntervals by difficulty. Difficulties 2 and 3 share a row; other values keep the previous
    * range.
    */
   private static void initRace() {
      if (GameCanvas.backgroundImage != null) {
         GameCanvas.backgroundImage = null;
      }

      finishCount = 0;
      finishOrder = new int[4];
      // -1 marks every place as empty for phase 4's filling loop.
      finishOrder[3] = finishOrder[2] = finishOrder[1] = finishOrder[0] = -1;
      phase = 0;
      markerIndex = 0;
      tilt = 0;
      momentum = 0;
      Screen.setSize(240, 320);
      imageSheet = (Sprite) ResourceLoader.getResource("/8", 1);
      iconSheet = (Sprite) ResourceLoader.getResource("/8", 2);
      spriteSheet = (Sprite) ResourceLoader.getResource("/8", 3);
      racerSheet = ResourceLoader.loadSprite("/8", 7, false);
      KeypadMenu.loadKeys();
      panelSheet = KeypadMenu.keySprite;
      panelImage = (Sprite) ResourceLoader.getResource("/8", 10);
      barImage = (Sprite) ResourceLoader.getResource("/8", 11);
      gaugeImage = (Sprite) ResourceLoader.getResource("/8", 12);
      overlayView = new Actor();
      overlayView.setSprite(panelImage);
      overlayView.setAnimation(0, -1);
      overlayView.setPosition(220, 300);
      actorViews = new Actor[2];
      actorViews[0] = new Actor();
      actorViews[0].setSprite(panelSheet);
      actorViews[1] = new Actor();
      actorViews[1].setSprite(panelSheet);
      byte[] frameData = (byte[]) ResourceLoader.getResource("/8", 5);
      byte[] animationData = (byte[]) ResourceLoader.getResource("/8", 6);
      byte[] spriteData = (byte[]) ResourceLoader.getResource("/8", 4);
      ResultScreen.setDigitSet(20);
      selectedActor = 3;
      finishing = false;
      targetIndex = null;
      TileLayer.init(0, spriteData, frameData, animationData, imageSheet, true, 16, 1, 0);
      drainInterval = 500;
      statusText = "Wait";
      switch (Settings.difficulty) {
         case 0:
            rangeMin = aiIntervals[0][0];
            rangeMax = aiIntervals[0][1];
            break;
         case 1:
            rangeMin = aiIntervals[1][0];
            rangeMax = aiIntervals[1][1];
            break;
         case 2:
         case 3:
            rangeMin = aiIntervals[2][0];
            rangeMax = aiIntervals[2][1];
            break;
         default:
            break;
      }

      maxLevel = 65;
      minLevel = 10;
   }

   /**
    * Clears the touch buttons and registers four regions with codes 52, 54, 50 and 56; drawScreen
    * does this on every call.
    */
   private static void addTouchButtons() {
      GameCanvas.resetButtons();
      GameCanvas.addButton(52, 0, 129, 120, 110);
      GameCanvas.addButton(54, 120, 129, 120, 110);
      GameCanvas.addButton(50, 0, 76, 240, 53);
      GameCanvas.addButton(56, 0, 239, 240, 53);
   }

   /**
    * Returns the panel animation for an action and, as a side effect, writes its position into
    * panelX and panelY. Unknown actions return -1 and leave the position unchanged.
    */
   private static int panelFor(int action) {
      int panel = -1;
      switch (action) {
         case 8:
            panel = 0;
            panelX = 120;
            panelY = 90;
            break;
         case 10:
            panel = 2;
            panelX = 20;
            panelY = 184;
            break;
         case 11:
         case 12:
            panel = 3;
            panelX = 220;
            panelY = 184;
            break;
         case 14:
            panel = 1;
            panelX = 120;
            panelY = 278;
            break;
         default:
            break;
      }

      return panel;
   }
}
