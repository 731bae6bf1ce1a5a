/*
 * Runs a card-solitaire table for five game types on a 240 by 320 canvas. startGame deals a fresh
 * layout or restores a saved one, onAction moves a cursor across linked piles and picks up or
 * places cards, onUpdate steps the deal animation, card flips and clock, and drawScene paints the
 * result. Each pile is an int array whose slot 0 is a header holding rule bits, hint flags and a
 * base rank and suit, with cards packed into slots 1 to pileSize. While cards are carried,
 * visibleSize holds preview heights that tryFinishMove commits to pileSize. encodeState and
 * loadGame share one field order for the game record and the settings record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SolitaireBoardScreen extends ResourceCanvas {
   private JAMDATSolitaire2 midlet;
   /**
    * Record name used by the last load or save. Game-state saves pick it from gameType, and each
    * one leaves it at the settings name, which a later saveGame(false) then reuses.
    */
   public String saveKey = "";
   private boolean drawThree;
   /**
    * Counts progress toward a win. In an unscored game it is one point per card reaching a
    * foundation and 13 per removed run; in a scored game it is 5 per card and 65 per run, so a
    * full deck reaches deckSize or winScore.
    */
   public int score;
   /**
    * Score at the last settings save. encodeState(false) adds only score minus lastScore to the
    * running totals, so repeated saves of one game count each point once.
    */
   public int lastScore;
   /**
    * Seconds already played before the clock last started: restored from a save, 0 for a new deal,
    * and -1 once the screen goes inactive.
    */
   public long elapsedBase;
   public long elapsedSeconds;
   /**
    * Selects one of five layouts, 0 to 4, each with its own pile count, deal, rules and save
    * record.
    */
   public int gameType;
   public boolean scoring;
   /**
    * 0 while the deal animation runs, 1 during play and 2 while paused; input handling, drawing
    * and both timers branch on it.
    */
   private int screenState;
   /**
    * Time in ms when the clock started. It stays 0 until the end of the deal or the first clock
    * tick sets it.
    */
   private long clockStart;
   /**
    * Pile arrays of 53 ints: slot 0 is the header word, and slots 1 to pileSize hold cards with
    * the bottom card first.
    */
   public int[][] piles;
   private int cursorPile;
   private int cursorIndex;
   /**
    * placeLimit caps the cards that may land on a pile at once and takeLimit the cards picked up
    * at once, used by canStack when no header count rule applies. refreshPileFlags also treats
    * takeLimit above 0 as meaning a pile can be picked from.
    */
   private int[] placeLimit;
   private int[] takeLimit;
   private int pileCount;
   /**
    * Pile the carried cards came from, or emptySlot when nothing is carried. selectedIndex is the
    * card the cursor was on when the pick was made.
    */
   private int selectedPile;
   private int selectedIndex;
   /**
    * pileSize is the committed height. visibleSize equals it except while a carried run is
    * previewed: then a target's visibleSize includes the carried cards and the source's leaves
    * them out.
    */
   private int[] pileSize;
   private int[] visibleSize;
   private static int deckSize = 52;
   /**
    * A full deck at 5 points a card, 52 times 5, is the scored win target; deckSize is the
    * unscored one.
    */
   private static int winScore = 260;
   private static int cardPoints = 5;
   private static int stake = 52;
   private static int stakeRefund = 4;
   /**
    * Added to score for display in scored games so the shown value is net of the 52 stake. Game 3
    * uses scoreOffsetAlt because its four aces start on the foundations and 4 of the stake is
    * refunded.
    */
   private static int scoreOffset = -52;
   private static int scoreOffsetAlt = -48;
   /**
    * Waste recycles allowed in a scored game 0, by draw mode.
    */
   private static int recyclesDrawThree = 2;
   private static int recyclesDrawOne = 0;
   /**
    * Marks "none" in selectedPile, in flipPiles slots and in cursor links that lead nowhere.
    */
   private static int emptySlot = -1;
   /**
    * Screen position of every card slot. Index 0 is the pile's base position set by setPileSpread,
    * and layoutPile fills the rest from it.
    */
   public int[][] cardX;
   public int[][] cardY;
   private int[] downPile;
   /**
    * Up to three piles each holding a card in mid-flip. In game 0 several slots can name the
    * waste, slot s meaning the card s below the waste top.
    */
   private int[] flipPiles;
   /**
    * Lowest index drawn fanned out. The cards below it all sit at the base position, hidden under
    * it.
    */
   private int[] firstVisible;
   private int[] leftPile;
   /**
    * Only game 0's waste changes its horizontal budget during play, by 8 pixels per fanned card,
    * and that width is saved with the game.
    */
   private int[] pileSpreadX;
   private int[] pileSpreadY;
   private int[] rightPile;
   private int[] upPile;
   /**
    * The deal animation reveals row dealRow one pile at a time; dealPile is the last pile whose
    * card in that row is already shown.
    */
   private int dealPile;
   private int dealRow;
   private int dealEndRow;
   private static int barX;
   private Object[] barSprite;
   private Object[] watermark;
   private Object[] cardImages;
   private Object[] symbolImages;
   private Object[] patternMark;
   public Object[] fonts;
   public int colorScheme;
   public int cardBack;
   /**
    * When true, the cursor visits every pile and a drop is checked by canStack. When false, it
    * stops only on piles that refreshPileFlags marked, and a carried run is previewed on each
    * legal target.
    */
   public boolean cursorOnAllPiles;
   public int bgColor;
   public int cardFill;
   public int cardBorder;
   public int soundMove;
   public int soundFlip;
   public int soundCursor;
   /**
    * True while the waste fan is 8 pixels narrower than its saved width because its card is being
    * carried. saveGame widens it back only in the stored copy.
    */
   private boolean wasteNarrowed = false;
   /**
    * A timer of 0 is stopped and any other value runs. -1 also asks onUpdate to seed its reference
    * time if that is still 0.
    */
   private int animTimer = 0;
   private int clockTimer = 0;
   private int animInterval = 0;
   private long lastTickTime = 0L;
   private long lastSecondTime = 0L;
   private String pauseLine1;
   private String pauseLine2;
   private String scorePrefix;
   private String scoreSuffix;
   // Key sequence entered after '#' that finishes the current game.
   private static final int[] cheatCode = new int[]{6, 9, 6, 4, 6};
   /**
    * Static, so progress through cheatCode carries across screen instances. '#' arms it, and any
    * wrong digit disarms it.
    */
   private static boolean cheatArmed = false;
   private static int cheatIndex = 0;
   /**
    * Reset from the recycle constants at each scored deal, and saved and restored only for game 0.
    */
   private int recyclesLeft = 0;
   /**
    * Set on activation so that the next onUpdate turns input back on.
    */
   private boolean pendingLoad = false;

   /**
    * Starts with elapsedBase at -1, the inactive marker. The pile arrays stay unallocated until
    * startGame.
    */
   public SolitaireBoardScreen(JAMDATSolitaire2 midlet) {
      this.midlet = midlet;
      this.elapsedBase = -1L;
      this.screenState = 1;
      barX = 0;
   }

   // A card is stored as rank | suit bits | face state bits.
   private final void pushCard(int pile, int rank, int suit, int faceState) {
      // Pre-increments pileSize so the first card lands in slot 1 and the header in slot 0 is
      // kept. visibleSize is bumped in step, which assumes it equals pileSize, as it does during a
      // deal. Example: rank 5, suit 512 and face state 12288 give 5|512|12288 = 12805.
      this.piles[pile][++this.pileSize[pile]] = rank | suit | faceState;
      ++this.visibleSize[pile];
   }

   /**
    * Copies the top count cards of from into the unused slots above to's top without changing
    * either pileSize. Only to's visibleSize grows, so the target shows the carried run as a
    * preview. tryFinishMove later commits it, and resetting visibleSize to pileSize discards it.
    */
   private final void moveCards(int from, int to, int count) {
      System.arraycopy(this.piles[from], this.pileSize[from] - count + 1, this.piles[to], this.pileSize[to] + 1, count);
      this.visibleSize[to] = this.pileSize[to] + count;
   }

   /**
    * Serialises either the current game (gameState true) or the settings and statistics (false).
    * loadGame reads the same fields in the same order, so both must change together. Returns null
    * if a write throws.
    */
   private final byte[] encodeState(boolean gameState) {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         if (gameState) {
            out.writeBoolean(this.scoring);
            out.writeLong(this.elapsedSeconds);
            out.writeInt(this.score);

            // Headers in slot 0 are not written; startGame rebuilds them after every load. Cards
            // go out top first, and loadGame fills from pileSize downward to match.
            for (int pile = 0; pile < this.pileCount; ++pile) {
               out.writeInt(this.pileSize[pile]);

               for (int index = this.pileSize[pile]; index >= 1; --index) {
                  out.writeInt(this.piles[pile][index]);
               }
            }

            // Only game 0 has a draw mode, a variable waste width and a recycle count, so only it
            // appends them.
            if (this.gameType == 0) {
               out.writeBoolean(this.drawThree);
               out.writeInt(this.pileSpreadX[1]);
               out.writeInt(this.recyclesLeft);
            }
         } else {
            // Only the change since the last settings save is added, both to this game's total and
            // to totals[5]. Unscored games leave the totals alone.
            if (this.scoring && this.lastScore != this.score) {
               int delta = this.score - this.lastScore;
               this.midlet.totals[this.gameType] += delta;
               this.midlet.totals[5] += delta;
               this.lastScore = this.score;
            }

            out.writeInt(this.colorScheme);
            out.writeInt(this.cardBack);
            out.writeBoolean(this.midlet.drawThree);
            out.writeBoolean(this.cursorOnAllPiles);
            out.writeBoolean(this.midlet.soundOn);
            out.writeBoolean(this.midlet.vibrateOn);
            out.writeBoolean(this.midlet.scoring);
            out.writeInt(this.midlet.pattern);

            // Writes five games, each with an in-progress flag, five best times and a running
            // total. totals[5] is the total across all games.
            for (int game = 0; game < 5; ++game) {
               out.writeBoolean(this.midlet.inProgress[game]);

               for (int rank = 0; rank < 5; ++rank) {
                  out.writeLong(this.midlet.bestTimes[game][rank]);
               }

               out.writeInt(this.midlet.totals[game]);
            }

            out.writeInt(this.midlet.totals[5]);
         }

         data = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Pushes firstRank through lastRank in order, so the highest rank ends on top; a full suit
    * takes 13 pushes.
    */
   private final void pushRange(int pile, int firstRank, int lastRank, int suit, int faceState) {
      for(int rank = firstRank; rank <= lastRank; ++rank) {
         this.pushCard(pile, rank, suit, faceState);
      }

   }

   /**
    * Paints one card slot. mode 65536 is the normal look and 196608 is passed for the cursor pile;
    * other values come from pile hint flags, 131072 being the flag for piles with no action. full
    * draws both corner pairs, while covered cards pass false and get only the top-left rank and
    * top-right suit.
    */
   private final void drawCardAt(Graphics g, int pile, int index, int mode, boolean full) {
      int x = this.cardX[pile][index];
      int y = this.cardY[pile][index];
      // Index 0 is the empty-pile outline, 27 by 35 pixels inset by one. A header with suit bits,
      // as foundations have, also gets that suit's symbol in the middle.
      if (index == 0) {
         switch(mode) {
         case 131072:
            g.setColor(this.bgColor);
            g.fillRect(x + 1, y + 1, 27, 35);
            g.setColor(this.cardBorder);
            g.drawRect(x + 1, y + 1, 27, 35);
            break;
         default:
            g.setColor(this.cardFill);
            g.fillRect(x + 1, y + 1, 27, 35);
            g.setColor(this.cardBorder);
            g.drawRect(x + 1, y + 1, 27, 35);
         }

         switch(this.getSuitBits(pile, index)) {
         case 256:
            drawSpriteAt(g, this.symbolImages, x + 9, y + 12, 27);
            break;
         case 512:
            drawSpriteAt(g, this.symbolImages, x + 9, y + 12, 28);
            break;
         case 1280:
            drawSpriteAt(g, this.symbolImages, x + 9, y + 12, 26);
            break;
         case 1536:
            drawSpriteAt(g, this.symbolImages, x + 9, y + 12, 29);
         }

      } else {
         // Card types come from the face bits. 0 is the back, 4096 and 8192 are the two frames
         // onUpdate steps through while turning a card, and 12288 is face up.
         switch(this.getCardType(pile, index)) {
         case 0:
            switch(mode) {
            case 131072:
               drawSpriteAt(g, this.cardImages, x, y, this.cardBack);
               break;
            // On the cursor pile only the top face-down card gets sprite 4; the backs under it
            // keep the usual 2 plus cardBack.
            case 196608:
               if (index == this.pileSize[pile]) {
                  drawSpriteAt(g, this.cardImages, x, y, 4);
               } else {
                  drawSpriteAt(g, this.cardImages, x, y, 2 + this.cardBack);
               }
               break;
            default:
               drawSpriteAt(g, this.cardImages, x, y, 2 + this.cardBack);
            }

            return;
         case 4096:
            drawSpriteAt(g, this.cardImages, x, y, 5 + this.cardBack);
            return;
         case 8192:
            drawSpriteAt(g, this.cardImages, x, y, 7);
            return;
         case 12288:
            switch(mode) {
            case 131072:
               drawSpriteAt(g, this.cardImages, x, y, 10);
               break;
            case 196608:
               drawSpriteAt(g, this.cardImages, x, y, 12);
               break;
            default:
               drawSpriteAt(g, this.cardImages, x, y, 11);
            }

            // Rank sprites run 0 to 12 for one colour, and colour bits 512 (suits 512 and 1536)
            // add 13. Example: a rank 12 card of suit 1536 uses sprite 12 - 1 + 13 = 24.
            int rank = this.getRank(pile, index);
            if (full) {
               switch(this.getSuitBits(pile, index)) {
               case 256:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 27);
                  drawSpriteAt(g, this.symbolImages, x + 2, y + 22, 27);
                  break;
               case 512:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 28);
                  drawSpriteAt(g, this.symbolImages, x + 2, y + 22, 28);
                  break;
               case 1280:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 26);
                  drawSpriteAt(g, this.symbolImages, x + 2, y + 22, 26);
                  break;
               case 1536:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 29);
                  drawSpriteAt(g, this.symbolImages, x + 2, y + 22, 29);
               }

               if (this.getColorBits(pile, index) == 512) {
                  drawSpriteAt(g, this.symbolImages, x + 3, y + 3, rank - 1 + 13);
                  drawSpriteAt(g, this.symbolImages, x + 15, y + 22, rank - 1 + 13);
               } else {
                  drawSpriteAt(g, this.symbolImages, x + 3, y + 3, rank - 1);
                  drawSpriteAt(g, this.symbolImages, x + 15, y + 22, rank - 1);
               }
            } else {
               switch(this.getSuitBits(pile, index)) {
               case 256:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 27);
                  break;
               case 512:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 28);
                  break;
               case 1280:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 26);
                  break;
               case 1536:
                  drawSpriteAt(g, this.symbolImages, x + 16, y + 3, 29);
               }

               if (this.getColorBits(pile, index) == 512) {
                  drawSpriteAt(g, this.symbolImages, x + 3, y + 3, rank - 1 + 13);
               } else {
                  drawSpriteAt(g, this.symbolImages, x + 3, y + 3, rank - 1);
               }
            }

            return;
         default:
         }
      }
   }

   /**
    * Draws a pile up to index top. When top is below firstVisible, as for an empty pile with top
    * 0, the single slot at top is drawn. Otherwise each card from firstVisible up is drawn bottom
    * first so later ones overlap; the hidden cards below firstVisible are skipped because
    * firstVisible sits on the same base position.
    */
   private final void drawPile(Graphics g, int pile, int mode, int top) {
      if (top < this.firstVisible[pile]) {
         this.drawCardAt(g, pile, top, mode, true);
      } else {
         int index;
         // Game 0 waste cards fan sideways and each shows both corners. Column cards overlap
         // vertically and show only their top corners.
         if (this.gameType == 0 && pile == 1) {
            for(index = this.firstVisible[pile]; index < top; ++index) {
               this.drawCardAt(g, pile, index, mode, true);
            }
         } else {
            for(index = this.firstVisible[pile]; index < top; ++index) {
               this.drawCardAt(g, pile, index, mode, false);
            }
         }

         this.drawCardAt(g, pile, top, mode, true);
      }
   }

   /**
    * Sets cardX and cardY for slots 1 to top from the base in slot 0. With useVisible, it lays out
    * the preview height, so carried cards get positions on a target pile. An empty pile keeps its
    * old positions and firstVisible.
    */
   private final void layoutPile(int pile, boolean useVisible) {
      int top;
      if (useVisible) {
         top = this.visibleSize[pile];
      } else {
         top = this.pileSize[pile];
      }

      if (top != 0) {
         // pileSpreadX is the horizontal fan budget in pixels and pileSpreadY the vertical one. For
         // a column with budget 100 and 20 cards, spread = min(20, 33) = 20 and the face-up step
         // is min(100/20, 10) = 5. For a waste with budget 16 and 3 cards, spread is 2 and the
         // step is 8.
         int spread = Math.min(top, Math.max(this.pileSpreadX[pile] / 8, this.pileSpreadY[pile] / 3));
         this.firstVisible[pile] = top - spread;
         // A spread covering the whole pile would make index 0, the header, the first visible
         // slot; clamping to 1 keeps the fan to real cards.
         if (this.firstVisible[pile] == 0) {
            this.firstVisible[pile] = 1;
         }

         int stepX = 0;
         int stepYFaceDown = 0;
         int stepYFaceUp = 0;
         if (this.pileSpreadX[pile] != 0 && spread > 0) {
            stepX = Math.min(this.pileSpreadX[pile] / spread, 8);
         }

         if (this.pileSpreadY[pile] != 0 && spread > 0) {
            stepYFaceUp = Math.min(this.pileSpreadY[pile] / spread, 10);
            // In a fan, face-down cards always step 3 pixels and only face-up ones use the budget.
            // Example: 6 face-down cards and 1 face-up card in a 100-pixel column give spread 7
            // and a face-up step of min(100/7, 10) = 10, so the face-up card sits 18 pixels below
            // the base.
            stepYFaceDown = 3;
         }

         int x = this.cardX[pile][0];
         int y = this.cardY[pile][0];

         int index;
         // Cards below firstVisible all sit on the base position, under the first visible card,
         // which starts there too.
         for(index = 1; index < this.firstVisible[pile]; ++index) {
            this.cardX[pile][index] = x;
            this.cardY[pile][index] = y;
         }

         for(index = this.firstVisible[pile]; index <= top; ++index) {
            this.cardX[pile][index] = x;
            this.cardY[pile][index] = y;
            x += stepX;
            if (this.getCardType(pile, index) == 12288) {
               y += stepYFaceUp;
            } else {
               y += stepYFaceDown;
            }
         }

      }
   }

   /**
    * Rebuilds the hint flags in every header. While cards are carried, it also writes preview
    * copies of them onto the other piles through moveCards. It must run after any change to piles
    * or selection, since cursor skipping, drawing in hint mode and pickOrPlace all read these
    * flags.
    */
   private final void refreshPileFlags() {
      nextPile:
      for(int pile = 0; pile < this.pileCount; ++pile) {
         // Every pile starts as 131072, the no-action flag that cursor movement skips in hint
         // mode.
         this.setPileFlags(pile, 131072);
         // With nothing carried, the flags are set as follows. A pile with cards and takeLimit
         // above 0 can be picked from (65536). A stock with the 1048576 bit draws to the waste
         // (327680), and one with the 4194304 bit deals across piles (262144). An empty stock with
         // the 2097152 bit can take back a non-empty waste.
         if (this.selectedPile == emptySlot) {
            if (this.pileSize[pile] > 0) {
               if (this.takeLimit[pile] > 0) {
                  this.setPileFlags(pile, 65536);
               } else if ((this.piles[pile][0] & 1048576) == 1048576) {
                  this.setPileFlags(pile, 327680);
               } else if ((this.piles[pile][0] & 4194304) == 4194304) {
                  this.setPileFlags(pile, 262144);
               }
            } else if ((this.piles[pile][0] & 2097152) == 2097152 && this.pileSize[1] > 0) {
               // In a scored game 0, recyclesLeft limits the recycles. pickOrPlace has no case for
               // 458752, so pressing fire on it does nothing.
               if (this.gameType == 0 && this.scoring) {
                  if (this.recyclesLeft > 0) {
                     this.setPileFlags(pile, 393216);
                  } else {
                     this.setPileFlags(pile, 458752);
                  }
               } else {
                  this.setPileFlags(pile, 393216);
               }
            }
         } else if (this.selectedPile == pile) {
            // The source pile stays selectable so the cursor can return to it, where fire puts the
            // cards back.
            this.setPileFlags(pile, 65536);
         } else {
            if (!this.cursorOnAllPiles && this.selectedIndex == this.pileSize[this.selectedPile]) {
               // Find the deepest face-up card that can be moved onto this pile.
               for(int index = this.pileSize[this.selectedPile]; index >= 0; --index) {
                  // Only face-up cards can start a run, so the walk ends at the first card that is
                  // not face up.
                  if (this.getCardType(this.selectedPile, index) != 12288) {
                     continue nextPile;
                  }

                  // The walk starts at the top card, so the shortest run that canStack accepts is
                  // previewed. Its length later shows as visibleSize minus pileSize on this pile.
                  if (this.canStack(this.selectedPile, index, pile)) {
                     this.moveCards(this.selectedPile, pile, this.pileSize[this.selectedPile] - index + 1);
                     this.setPileFlags(pile, 65536);
                     continue nextPile;
                  }
               }
            } else {
               // Here the run is fixed by selectedIndex. It is previewed on every pile, even where
               // it does not fit, before canStack decides the flag.
               this.moveCards(this.selectedPile, pile, this.pileSize[this.selectedPile] - this.selectedIndex + 1);
               if (this.canStack(this.selectedPile, this.selectedIndex, pile)) {
                  this.setPileFlags(pile, 65536);
               }
            }
         }
      }

   }

   /**
    * Card words hold the rank in bits 0-7, the suit in bits 8-11 (bits 8-9, mask 768, giving
    * colour) and the face type in bits 12-15. Header words use bits 16-19 for hint flags and
    * higher bits for rules. Suits 256 and 1280 share colour bits 256, and suits 512 and 1536 share
    * 512.
    */
   private final int getColorBits(int pile, int index) {
      return this.piles[pile][index] & 768;
   }

   private final int getCardType(int pile, int index) {
      return this.piles[pile][index] & '\uf000';
   }

   private final int getSuitBits(int pile, int index) {
      return this.piles[pile][index] & 3840;
   }

   private final int getRank(int pile, int index) {
      return this.piles[pile][index] & 255;
   }

   private final int getPileFlags(int pile) {
      return this.piles[pile][0] & 983040;
   }

   /**
    * Sets up a game of gameType. With newGame false it first tries loadGame(true); if that fails,
    * or newGame is true, it deals a freshly shuffled deck. Either way it then rebuilds headers,
    * positions and cursor links, lays out every pile, saves, and makes this the next screen. It
    * then starts either the deal animation for a fresh deal or the clock for a restore.
    */
   public final void startGame(int gameType, boolean newGame) {
      this.selectedPile = emptySlot;
      this.gameType = gameType;
      this.clockStart = 0L;
      switch(this.gameType) {
      case 0:
         this.pileCount = 13;
         break;
      case 1:
         this.pileCount = 8;
         break;
      case 2:
         this.pileCount = 16;
         break;
      case 3:
         this.pileCount = 12;
         break;
      case 4:
         this.pileCount = 11;
      }

      // Each pile gets 53 slots, the header plus room for all 52 cards.
      this.piles = new int[this.pileCount][];
      this.pileSize = new int[this.pileCount];
      this.visibleSize = new int[this.pileCount];
      this.placeLimit = new int[this.pileCount];
      this.takeLimit = new int[this.pileCount];
      this.cardX = new int[this.pileCount][];
      this.cardY = new int[this.pileCount][];
      this.downPile = new int[this.pileCount];
      this.firstVisible = new int[this.pileCount];
      this.flipPiles = new int[3];
      this.leftPile = new int[this.pileCount];
      this.pileSpreadY = new int[this.pileCount];
      this.pileSpreadX = new int[this.pileCount];
      this.rightPile = new int[this.pileCount];
      this.upPile = new int[this.pileCount];

      for(int pile = 0; pile < this.pileCount; ++pile) {
         this.piles[pile] = new int[53];
         this.cardX[pile] = new int[53];
         this.cardY[pile] = new int[53];
      }

      this.flipPiles[0] = emptySlot;
      this.flipPiles[1] = emptySlot;
      this.flipPiles[2] = emptySlot;
      GameMidlet.getSound().stopAll();
      // loadGame(true) picks its record from gameType, so gameType must already be set. A
      // successful restore skips the deal animation by going straight to state 1.
      if (!newGame && this.loadGame(true)) {
         this.screenState = 1;
      } else {
         this.score = 0;
         this.elapsedBase = 0L;
         // scoring and drawThree are copied from the settings only for a new deal. A restored
         // game keeps its own values.
         this.scoring = this.midlet.scoring;
         this.drawThree = this.midlet.drawThree;
         this.wasteNarrowed = false;
         this.dealPile = -1;
         this.dealRow = 1;
         this.screenState = 0;
         switch(this.gameType) {
         case 0:
            // Game 0 setup: the deck goes face down onto pile 0, the stock. Columns 6 to 12 get 1
            // to 7 cards with only the top one face up, leaving 24 in the stock, and waste pile 1
            // starts with no fan.
            this.pushRange(0, 1, 13, 256, 0);
            this.pushRange(0, 1, 13, 512, 0);
            this.pushRange(0, 1, 13, 1536, 0);
            this.pushRange(0, 1, 13, 1280, 0);
            this.shufflePile(0);
            this.transferCards(0, 6, 1);
            this.setCardType(6, 1, 1, 12288);
            this.transferCards(0, 7, 2);
            this.setCardType(7, 2, 2, 12288);
            this.transferCards(0, 8, 3);
            this.setCardType(8, 3, 3, 12288);
            this.transferCards(0, 9, 4);
            this.setCardType(9, 4, 4, 12288);
            this.transferCards(0, 10, 5);
            this.setCardType(10, 5, 5, 12288);
            this.transferCards(0, 11, 6);
            this.setCardType(11, 6, 6, 12288);
            this.transferCards(0, 12, 7);
            this.setCardType(12, 7, 7, 12288);
            this.pileSpreadX[1] = 0;
            break;
         case 1:
            // Game 1 setup: the deck is dealt face up onto pile 1. Three cards go to pile 0, then
            // 7 each to piles 2 to 7, so pile 1 keeps 52 - 3 - 42 = 7. Piles 0 to 4 get their
            // lowest three cards turned face down.
            this.pushRange(1, 1, 13, 256, 12288);
            this.pushRange(1, 1, 13, 512, 12288);
            this.pushRange(1, 1, 13, 1536, 12288);
            this.pushRange(1, 1, 13, 1280, 12288);
            this.shufflePile(1);
            this.transferCards(1, 0, 3);
            this.setCardType(0, 1, 3, 0);
            this.setCardType(1, 1, 3, 0);
            this.transferCards(1, 2, 7);
            this.setCardType(2, 1, 3, 0);
            this.transferCards(1, 3, 7);
            this.setCardType(3, 1, 3, 0);
            this.transferCards(1, 4, 7);
            this.setCardType(4, 1, 3, 0);
            this.transferCards(1, 5, 7);
            this.transferCards(1, 6, 7);
            this.transferCards(1, 7, 7);
            break;
         case 2:
            // Game 2 setup: piles 8 to 15 form face-up columns of 7, 7, 7, 7, 6, 6, 6 and 6, with
            // pile 8 keeping the 7 left after the transfers. Piles 0 to 7 start empty.
            this.pushRange(8, 1, 13, 256, 12288);
            this.pushRange(8, 1, 13, 512, 12288);
            this.pushRange(8, 1, 13, 1536, 12288);
            this.pushRange(8, 1, 13, 1280, 12288);
            this.shufflePile(8);
            this.transferCards(8, 9, 7);
            this.transferCards(8, 10, 7);
            this.transferCards(8, 11, 7);
            this.transferCards(8, 12, 6);
            this.transferCards(8, 13, 6);
            this.transferCards(8, 14, 6);
            this.transferCards(8, 15, 6);
            break;
         case 3:
            // Game 3 setup: the four aces start on piles 0 to 3. The other 48 cards are shuffled
            // and split into eight columns of 6, with pile 4 keeping the remainder.
            this.pushCard(0, 1, 512, 12288);
            this.pushCard(1, 1, 1280, 12288);
            this.pushCard(2, 1, 1536, 12288);
            this.pushCard(3, 1, 256, 12288);
            this.pushRange(4, 2, 13, 256, 12288);
            this.pushRange(4, 2, 13, 512, 12288);
            this.pushRange(4, 2, 13, 1536, 12288);
            this.pushRange(4, 2, 13, 1280, 12288);
            this.shufflePile(4);
            this.transferCards(4, 5, 6);
            this.transferCards(4, 6, 6);
            this.transferCards(4, 7, 6);
            this.transferCards(4, 8, 6);
            this.transferCards(4, 9, 6);
            this.transferCards(4, 10, 6);
            this.transferCards(4, 11, 6);
            break;
         case 4:
            // Game 4 setup: the deck starts on pile 10. Piles 4 to 10 end with 1, 6, 7, 8, 9, 10
            // and 11 cards, and each pile k from 5 to 10 has its lowest k - 4 cards face down.
            this.pushRange(10, 1, 13, 256, 12288);
            this.pushRange(10, 1, 13, 512, 12288);
            this.pushRange(10, 1, 13, 1536, 12288);
            this.pushRange(10, 1, 13, 1280, 12288);
            this.shufflePile(10);
            this.transferCards(10, 4, 1);
            this.transferCards(10, 5, 6);
            this.setCardType(5, 1, 1, 0);
            this.transferCards(10, 6, 7);
            this.setCardType(6, 1, 2, 0);
            this.transferCards(10, 7, 8);
            this.setCardType(7, 1, 3, 0);
            this.transferCards(10, 8, 9);
            this.setCardType(8, 1, 4, 0);
            this.transferCards(10, 9, 10);
            this.setCardType(9, 1, 5, 0);
            this.setCardType(10, 1, 6, 0);
         }

         // Scored games charge the 52 stake to this game's total and to the grand total up front.
         // Game 3 gets 4 back for its preplaced aces, and game 0 starts with its recycle
         // allowance.
         if (this.scoring) {
            this.midlet.totals[this.gameType] -= stake;
            this.midlet.totals[5] -= stake;
            if (this.gameType == 3) {
               this.midlet.totals[this.gameType] += stakeRefund;
               this.midlet.totals[5] += stakeRefund;
            }

            if (this.gameType == 0) {
               if (this.drawThree) {
                  this.recyclesLeft = recyclesDrawThree;
               } else {
                  this.recyclesLeft = recyclesDrawOne;
               }
            }
         }

         // dealEndRow is one past the tallest pile, which is the row where the deal animation
         // stops.
         this.dealEndRow = 0;

         for(int pile = 0; pile < this.pileCount; ++pile) {
            if (this.pileSize[pile] + 1 > this.dealEndRow) {
               this.dealEndRow = this.pileSize[pile] + 1;
            }
         }
      }

      // Headers are rebuilt here for both fresh and restored games, overwriting any flags;
      // refreshPileFlags sets the hint bits again afterwards.
      switch(this.gameType) {
      case 0:
         // Foundations take 1 card at a time, give none back, and have the sign bit set, so
         // canStack accepts only the next rank up in the same suit. When empty, the header's own
         // rank 0 and suit admit only the ace of that suit, and tryFinishMove scores every card
         // landing here. The four headers differ only in suit.
         this.setPileLimits(2, 1, 0, -1040186880);
         this.setPileLimits(3, 1, 0, -1040186112);
         this.setPileLimits(4, 1, 0, -1040185856);
         this.setPileLimits(5, 1, 0, -1040187136);
         // The stock header carries both the draw bit and the recycle bit; the waste can only be
         // picked from, one card at a time.
         this.setPileLimits(0, 0, 0, 3145728);
         this.setPileLimits(1, 0, 1, 0);
         // 553648142 is 0x2100000E: descending rank, alternating colour, and header rank 14, so an
         // empty column takes only a king. placeLimit caps the cards placed at once and takeLimit
         // the cards picked up.
         this.setPileLimits(6, 13, 13, 553648142);
         this.setPileLimits(7, 13, 13, 553648142);
         this.setPileLimits(8, 13, 13, 553648142);
         this.setPileLimits(9, 13, 13, 553648142);
         this.setPileLimits(10, 13, 13, 553648142);
         this.setPileLimits(11, 13, 13, 553648142);
         this.setPileLimits(12, 13, 13, 553648142);
         this.setPileSpread(0, 2, 1, 0, 0);
         // The waste keeps its current horizontal fan, which a restore may have set, instead of a
         // fixed width.
         this.setPileSpread(1, 36, 1, this.pileSpreadX[1], 0);
         this.setPileSpread(2, 104, 1, 0, 0);
         this.setPileSpread(3, 138, 1, 0, 0);
         this.setPileSpread(4, 172, 1, 0, 0);
         this.setPileSpread(5, 206, 1, 0, 0);
         this.setPileSpread(6, 2, 45, 0, 100);
         this.setPileSpread(7, 36, 45, 0, 100);
         this.setPileSpread(8, 70, 45, 0, 100);
         this.setPileSpread(9, 104, 45, 0, 100);
         this.setPileSpread(10, 138, 45, 0, 100);
         this.setPileSpread(11, 172, 45, 0, 100);
         this.setPileSpread(12, 206, 45, 0, 100);
         // The arguments are up, right, down and left. The down link is never read: the same upPile
         // link is used for moving both up and down between the two rows.
         this.setPileLinks(0, 6, 1, 6, 5);
         this.setPileLinks(1, 7, 2, 7, 0);
         this.setPileLinks(2, 9, 3, 9, 1);
         this.setPileLinks(3, 10, 4, 10, 2);
         this.setPileLinks(4, 11, 5, 11, 3);
         this.setPileLinks(5, 12, 0, 12, 4);
         this.setPileLinks(6, 0, 7, 0, 12);
         this.setPileLinks(7, 1, 8, 1, 6);
         this.setPileLinks(8, 1, 9, 1, 7);
         this.setPileLinks(9, 2, 10, 2, 8);
         this.setPileLinks(10, 3, 11, 3, 9);
         this.setPileLinks(11, 4, 12, 4, 10);
         this.setPileLinks(12, 5, 6, 5, 11);
         break;
      case 1:
         this.setPileLimits(0, 0, 0, 4194304);
         // Game 1 columns take descending ranks of the same suit, accept only a king when empty,
         // and have complete king-to-ace runs removed by tryFinishMove.
         this.setPileLimits(1, 52, 52, 578813966);
         this.setPileLimits(2, 52, 52, 578813966);
         this.setPileLimits(3, 52, 52, 578813966);
         this.setPileLimits(4, 52, 52, 578813966);
         this.setPileLimits(5, 52, 52, 578813966);
         this.setPileLimits(6, 52, 52, 578813966);
         this.setPileLimits(7, 52, 52, 578813966);
         this.setPileSpread(0, 0, 1, 0, 0);
         this.setPileSpread(1, 30, 1, 0, 100);
         this.setPileSpread(2, 60, 1, 0, 100);
         this.setPileSpread(3, 90, 1, 0, 100);
         this.setPileSpread(4, 120, 1, 0, 100);
         this.setPileSpread(5, 150, 1, 0, 100);
         this.setPileSpread(6, 180, 1, 0, 100);
         this.setPileSpread(7, 210, 1, 0, 100);
         this.setPileLinks(0, 0, 1, 0, 7);
         // In game 1 the columns have no up or down links, so vertical keys only move within a
         // pile.
         this.setPileLinks(1, emptySlot, 2, emptySlot, 0);
         this.setPileLinks(2, emptySlot, 3, emptySlot, 1);
         this.setPileLinks(3, emptySlot, 4, emptySlot, 2);
         this.setPileLinks(4, emptySlot, 5, emptySlot, 3);
         this.setPileLinks(5, emptySlot, 6, emptySlot, 4);
         this.setPileLinks(6, emptySlot, 7, emptySlot, 5);
         this.setPileLinks(7, emptySlot, 0, emptySlot, 6);
         break;
      case 2:
         this.setPileLimits(4, 1, 0, -1040186880);
         this.setPileLimits(5, 1, 0, -1040186112);
         this.setPileLimits(6, 1, 0, -1040185856);
         this.setPileLimits(7, 1, 0, -1040187136);
         // In game 2, cells 0 to 3 accept any card when empty, because of the 268435456 bit. Once
         // a cell is occupied, the rank rules demand one rank both below and above the top, which
         // no card meets, so a cell holds one card.
         this.setPileLimits(0, 1, 1, 1879048192);
         this.setPileLimits(1, 1, 1, 1879048192);
         this.setPileLimits(2, 1, 1, 1879048192);
         this.setPileLimits(3, 1, 1, 1879048192);
         // Game 2 columns take descending ranks in alternating colour and accept any card when
         // empty. Their run length is capped by the empty columns and free cells.
         this.setPileLimits(8, 1, 1, 956301312);
         this.setPileLimits(9, 1, 1, 956301312);
         this.setPileLimits(10, 1, 1, 956301312);
         this.setPileLimits(11, 1, 1, 956301312);
         this.setPileLimits(12, 1, 1, 956301312);
         this.setPileLimits(13, 1, 1, 956301312);
         this.setPileLimits(14, 1, 1, 956301312);
         this.setPileLimits(15, 1, 1, 956301312);
         this.setPileSpread(0, 0, 1, 0, 0);
         this.setPileSpread(1, 30, 1, 0, 0);
         this.setPileSpread(2, 60, 1, 0, 0);
         this.setPileSpread(3, 90, 1, 0, 0);
         this.setPileSpread(4, 120, 1, 0, 0);
         this.setPileSpread(5, 150, 1, 0, 0);
         this.setPileSpread(6, 180, 1, 0, 0);
         this.setPileSpread(7, 210, 1, 0, 0);
         this.setPileSpread(8, 0, 45, 0, 100);
         this.setPileSpread(9, 30, 45, 0, 100);
         this.setPileSpread(10, 60, 45, 0, 100);
         this.setPileSpread(11, 90, 45, 0, 100);
         this.setPileSpread(12, 120, 45, 0, 100);
         this.setPileSpread(13, 150, 45, 0, 100);
         this.setPileSpread(14, 180, 45, 0, 100);
         this.setPileSpread(15, 210, 45, 0, 100);
         this.setPileLinks(0, 8, 1, 8, 7);
         this.setPileLinks(1, 9, 2, 9, 0);
         this.setPileLinks(2, 10, 3, 10, 1);
         this.setPileLinks(3, 11, 4, 11, 2);
         this.setPileLinks(4, 12, 5, 12, 3);
         this.setPileLinks(5, 13, 6, 13, 4);
         this.setPileLinks(6, 14, 7, 14, 5);
         this.setPileLinks(7, 15, 0, 15, 6);
         this.setPileLinks(8, 0, 9, 0, 15);
         this.setPileLinks(9, 1, 10, 1, 8);
         this.setPileLinks(10, 2, 11, 2, 9);
         this.setPileLinks(11, 3, 12, 3, 10);
         this.setPileLinks(12, 4, 13, 4, 11);
         this.setPileLinks(13, 5, 14, 5, 12);
         this.setPileLinks(14, 6, 15, 6, 13);
         this.setPileLinks(15, 7, 8, 7, 14);
         break;
      case 3:
         this.setPileLimits(0, 1, 0, -1040186880);
         this.setPileLimits(1, 1, 0, -1040186112);
         this.setPileLimits(2, 1, 0, -1040185856);
         this.setPileLimits(3, 1, 0, -1040187136);
         // Game 3 columns take descending ranks of any colour and accept any card when empty.
         // Their run length is capped by the empty columns alone.
         this.setPileLimits(4, 1, 1, 872415232);
         this.setPileLimits(5, 1, 1, 872415232);
         this.setPileLimits(6, 1, 1, 872415232);
         this.setPileLimits(7, 1, 1, 872415232);
         this.setPileLimits(8, 1, 1, 872415232);
         this.setPileLimits(9, 1, 1, 872415232);
         this.setPileLimits(10, 1, 1, 872415232);
         this.setPileLimits(11, 1, 1, 872415232);
         this.setPileSpread(0, 60, 1, 0, 0);
         this.setPileSpread(1, 90, 1, 0, 0);
         this.setPileSpread(2, 120, 1, 0, 0);
         this.setPileSpread(3, 150, 1, 0, 0);
         this.setPileSpread(4, 0, 45, 0, 100);
         this.setPileSpread(5, 30, 45, 0, 100);
         this.setPileSpread(6, 60, 45, 0, 100);
         this.setPileSpread(7, 90, 45, 0, 100);
         this.setPileSpread(8, 120, 45, 0, 100);
         this.setPileSpread(9, 150, 45, 0, 100);
         this.setPileSpread(10, 180, 45, 0, 100);
         this.setPileSpread(11, 210, 45, 0, 100);
         this.setPileLinks(0, 6, 1, 6, 3);
         this.setPileLinks(1, 7, 2, 7, 0);
         this.setPileLinks(2, 8, 3, 8, 1);
         this.setPileLinks(3, 9, 0, 9, 2);
         this.setPileLinks(4, 0, 5, 0, 11);
         this.setPileLinks(5, 0, 6, 0, 4);
         this.setPileLinks(6, 0, 7, 0, 5);
         this.setPileLinks(7, 1, 8, 1, 6);
         this.setPileLinks(8, 2, 9, 2, 7);
         this.setPileLinks(9, 3, 10, 3, 8);
         this.setPileLinks(10, 3, 11, 3, 9);
         this.setPileLinks(11, 3, 4, 3, 10);
         break;
      case 4:
         this.setPileLimits(0, 1, 0, -1040186880);
         this.setPileLimits(1, 1, 0, -1040186112);
         this.setPileLimits(2, 1, 0, -1040185856);
         this.setPileLimits(3, 1, 0, -1040187136);
         this.setPileLimits(4, 52, 52, 553648142);
         this.setPileLimits(5, 52, 52, 553648142);
         this.setPileLimits(6, 52, 52, 553648142);
         this.setPileLimits(7, 52, 52, 553648142);
         this.setPileLimits(8, 52, 52, 553648142);
         this.setPileLimits(9, 52, 52, 553648142);
         this.setPileLimits(10, 52, 52, 553648142);
         this.setPileSpread(0, 70, 1, 0, 0);
         this.setPileSpread(1, 104, 1, 0, 0);
         this.setPileSpread(2, 138, 1, 0, 0);
         this.setPileSpread(3, 172, 1, 0, 0);
         this.setPileSpread(4, 2, 45, 0, 100);
         this.setPileSpread(5, 36, 45, 0, 100);
         this.setPileSpread(6, 70, 45, 0, 100);
         this.setPileSpread(7, 104, 45, 0, 100);
         this.setPileSpread(8, 138, 45, 0, 100);
         this.setPileSpread(9, 172, 45, 0, 100);
         this.setPileSpread(10, 206, 45, 0, 100);
         this.setPileLinks(0, 6, 1, 6, 3);
         this.setPileLinks(1, 7, 2, 7, 0);
         this.setPileLinks(2, 8, 3, 8, 1);
         this.setPileLinks(3, 9, 0, 9, 2);
         this.setPileLinks(4, 0, 5, 0, 10);
         this.setPileLinks(5, 0, 6, 0, 4);
         this.setPileLinks(6, 0, 7, 0, 5);
         this.setPileLinks(7, 1, 8, 1, 6);
         this.setPileLinks(8, 2, 9, 2, 7);
         this.setPileLinks(9, 3, 10, 3, 8);
         this.setPileLinks(10, 3, 4, 3, 9);
      }

      // Flags must be set before the cursor search below, which looks for a pile flagged 65536.
      this.refreshPileFlags();

      for(int pile = 0; pile < this.pileCount; ++pile) {
         this.layoutPile(pile, false);
      }

      // In hint mode the cursor starts on the first pile it can pick from.
      this.cursorPile = 0;
      if (!this.cursorOnAllPiles) {
         while(this.getPileFlags(this.cursorPile) != 65536) {
            ++this.cursorPile;
         }
      }

      this.cursorIndex = this.pileSize[this.cursorPile];
      if (this.scoring) {
         this.lastScore = this.score;
      }

      // Marks the game in progress and saves at once, so the dealt or restored state is stored
      // before play begins.
      this.midlet.inProgress[this.gameType] = true;
      this.saveGame(true);
      this.elapsedSeconds = this.elapsedBase;
      this.midlet.setNextScreen(this);
      // animTimer -1 starts the deal on the next onUpdate; for a restored game, clockTimer -1
      // starts the clock directly.
      if (this.screenState == 0) {
         this.animTimer = -1;
         this.animInterval = 100;
      } else if (this.screenState == 1) {
         this.clockTimer = -1;
      }

   }

   /**
    * Resets the settings to defaults: colour scheme 1, card back 1, draw three, all-piles cursor,
    * sound and vibration on, unscored, pattern 0. It also clears each game's in-progress flag,
    * best times and total.
    */
   public final void clearSavedState() {
      this.colorScheme = 1;
      this.cardBack = 1;
      this.midlet.drawThree = true;
      this.cursorOnAllPiles = true;
      this.midlet.soundOn = true;
      this.midlet.vibrateOn = true;
      this.midlet.scoring = false;
      this.midlet.pattern = 0;

      for(int game = 0; game < 5; ++game) {
         this.midlet.inProgress[game] = false;
         this.midlet.totals[game] = 0;

         for(int rank = 0; rank < 5; ++rank) {
            this.midlet.bestTimes[game][rank] = 0L;
         }
      }

   }

   /**
    * Decides whether the run starting at index of pile from may go onto pile to, reading every
    * rule from to's header. Rank rules compare with to's top card, or with the header's own rank
    * when the pile is empty, unless the 268435456 bit lets an empty pile take any rank. Example: a
    * column header with rank 14 lets an empty column accept only a 13.
    */
   private final boolean canStack(int from, int index, int to) {
      int top = this.pileSize[to];
      if ((this.piles[to][0] & 268435456) != 268435456 || top > 0) {
         if ((this.piles[to][0] & 536870912) == 536870912 && this.getRank(from, index) != this.getRank(to, top) - 1) {
            return false;
         }

         if ((this.piles[to][0] & 1073741824) == 1073741824 && this.getRank(from, index) != this.getRank(to, top) + 1) {
            return false;
         }
      }

      // The alternating-colour rule (16777216) applies only to a non-empty pile. The same-suit
      // rule (33554432) applies to a non-empty pile, or to an empty foundation checked against the
      // header's suit.
      if ((this.piles[to][0] & 16777216) == 16777216 && top > 0 && this.getColorBits(from, index) == this.getColorBits(to, top)) {
         return false;
      } else if ((top > 0 || (this.piles[to][0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) && (this.piles[to][0] & 33554432) == 33554432 && this.getSuitBits(from, index) != this.getSuitBits(to, top)) {
         return false;
      } else {
         // count is the run length: moving index 8 of a 10-card pile carries 3 cards.
         int count = this.pileSize[from] - index + 1;
         if ((this.piles[to][0] & 67108864) == 67108864) {
            // The number of cards moved at once is limited by the empty columns.
            int emptyColumns = 0;
            // Counts piles 4 to 11, game 3's columns. An empty target cannot also serve as a stop,
            // so it is taken off the count.
            for(int pile = 4; pile <= 11; ++pile) {
               if (this.pileSize[pile] == 0) {
                  ++emptyColumns;
               }
            }

            if (this.pileSize[to] == 0) {
               --emptyColumns;
            }

            // Example: two empty columns besides the target allow 2*3/2 + 1 = 4 cards, and none
            // allow 1.
            if (count > emptyColumns * (emptyColumns + 1) / 2 + 1) {
               return false;
            }

            // Walking down from the top card, each card must be exactly one rank higher than the
            // one above it, so the run descends without gaps.
            int previousRank = this.getRank(from, this.pileSize[from]);

            for(int card = this.pileSize[from] - 1; card >= index; --card) {
               int rank = this.getRank(from, card);
               if (rank != previousRank + 1) {
                  return false;
               }

               previousRank = rank;
            }
         } else if ((this.piles[to][0] & 134217728) == 134217728) {
            // The number of cards moved at once is limited by the empty columns and free cells.
            int emptyColumns = 0;
            for(int pile = 8; pile <= 15; ++pile) {
               if (this.pileSize[pile] == 0) {
                  ++emptyColumns;
               }
            }

            if (this.pileSize[to] == 0) {
               --emptyColumns;
            }

            int emptyCells = 0;
            for(int pile = 0; pile <= 3; ++pile) {
               if (this.pileSize[pile] == 0) {
                  ++emptyCells;
               }
            }

            // Example: one empty column besides the target and two empty cells allow 1*2/2 + 1 +
            // 2*2 = 6 cards.
            if (count > emptyColumns * (emptyColumns + 1) / 2 + 1 + emptyCells * (emptyColumns + 1)) {
               return false;
            }

            // Same descending check as above, with adjacent cards also required to differ in
            // colour bits.
            int previousColor = this.getColorBits(from, this.pileSize[from]);
            int previousRank = this.getRank(from, this.pileSize[from]);

            for(int card = this.pileSize[from] - 1; card >= index; --card) {
               int color = this.getColorBits(from, card);
               if (color == previousColor) {
                  return false;
               }

               previousColor = color;
               int rank = this.getRank(from, card);
               if (rank != previousRank + 1) {
                  return false;
               }

               previousRank = rank;
            }
         } else {
            // Otherwise the per-pile limits apply: takeLimit caps what leaves the source, and
            // placeLimit caps what lands on the target.
            if (count > this.takeLimit[from]) {
               return false;
            }

            if (count > this.placeLimit[to]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Reads the saved game for gameType (true) or the settings and statistics (false), and returns
    * true only if every read succeeded. If the bytes are missing or too short, an exception ends
    * the read and it returns false, possibly after some fields were already overwritten; startGame
    * then deals afresh. For game state, the pile arrays must already be allocated.
    */
   public final boolean loadGame(boolean gameState) {
      DataInputStream in = null;
      ByteArrayInputStream bytes = null;
      if (gameState) {
         switch(this.gameType) {
         case 0:
            this.saveKey = "SDK";
            break;
         case 1:
            this.saveKey = "SDS";
            break;
         case 2:
            this.saveKey = "SDF";
            break;
         case 3:
            this.saveKey = "SDC";
            break;
         case 4:
            this.saveKey = "SDY";
         }
      } else {
         this.saveKey = "SDO";
      }

      // Called with (byte)1 and null data, it returns the bytes stored under saveKey; saveGame
      // writes through the same call with (byte)0.
      byte[] data = GameMidlet.recordStoreIO((byte)1, this.saveKey, null);

      try {
         bytes = new ByteArrayInputStream(data);
         in = new DataInputStream(bytes);
         if (gameState) {
            this.scoring = in.readBoolean();
            this.elapsedBase = in.readLong();
            this.score = in.readInt();

            for(int pile = 0; pile < this.pileCount; ++pile) {
               this.pileSize[pile] = in.readInt();
               // No preview survives a load: visibleSize starts equal to pileSize.
               this.visibleSize[pile] = this.pileSize[pile];

               for(int index = this.pileSize[pile]; index >= 1; --index) {
                  this.piles[pile][index] = in.readInt();
               }
            }

            if (this.gameType == 0) {
               this.drawThree = in.readBoolean();
               this.pileSpreadX[1] = in.readInt();
               // The stored fan width already includes the 8 pixels that saveGame gave back, so
               // the narrowed mark starts clear.
               this.wasteNarrowed = false;
               this.recyclesLeft = in.readInt();
            }
         } else {
            this.colorScheme = in.readInt();
            this.cardBack = in.readInt();
            this.midlet.drawThree = in.readBoolean();
            this.cursorOnAllPiles = in.readBoolean();
            this.midlet.soundOn = in.readBoolean();
            this.midlet.vibrateOn = in.readBoolean();
            this.midlet.scoring = in.readBoolean();
            this.midlet.pattern = in.readInt();

            for(int game = 0; game < 5; ++game) {
               this.midlet.inProgress[game] = in.readBoolean();

               for(int rank = 0; rank < 5; ++rank) {
                  this.midlet.bestTimes[game][rank] = in.readLong();
               }

               this.midlet.totals[game] = in.readInt();
            }

            this.midlet.totals[5] = in.readInt();
         }

         in.close();
         bytes.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Moves the top count cards of from onto to, keeping their order, and sets both visibleSizes to
    * the new heights. Example: with 10 cards on from and count 3, slots 8 to 10 go to slots
    * pileSize+1 to pileSize+3 of to.
    */
   private final void transferCards(int from, int to, int count) {
      System.arraycopy(this.piles[from], this.pileSize[from] - count + 1, this.piles[to], this.pileSize[to] + 1, count);
      this.pileSize[to] += count;
      this.visibleSize[to] = this.pileSize[to];
      this.pileSize[from] -= count;
      this.visibleSize[from] = this.pileSize[from];
   }

   /**
    * Commits a previewed move onto cursorPile, then applies that pile's side effects: turning over
    * the exposed source card, removing finished runs, scoring foundation cards and testing for a
    * win. Returns true after onWin, which has already left this screen.
    */
   private final boolean tryFinishMove() {
      // The carried count is how far the target's preview rises above its height, so the source
      // loses exactly that many. Example: a 5-card target previewing 3 cards has visibleSize 8, so
      // 3 come off the source.
      this.pileSize[this.selectedPile] -= this.visibleSize[this.cursorPile] - this.pileSize[this.cursorPile];
      this.pileSize[this.cursorPile] = this.visibleSize[this.cursorPile];
      int sourceTop;
      // If the source's new top card is face down, it is turned through a flip animation using
      // flipPiles[0] rather than at once.
      if ((sourceTop = this.pileSize[this.selectedPile]) > 0 && this.getCardType(this.selectedPile, sourceTop) == 0) {
         this.flipPiles[0] = this.selectedPile;
         this.setCardType(this.selectedPile, sourceTop, sourceTop, 4096);
         this.animInterval = 100;
         this.animTimer = -1;
      }

      int top = this.pileSize[this.cursorPile];
      if ((this.piles[this.cursorPile][0] & 8388608) == 8388608) {
         // Remove every complete King-to-Ace run of one suit.
         for(int index = 1; index < top; ++index) {
            // A run starts at a face-up king, and the inner loop then expects ranks 13 down to 1
            // in the king's suit. On a mismatch, index steps back so the outer loop resumes at the
            // card that broke the run.
            if (this.getRank(this.cursorPile, index) == 13 && this.getCardType(this.cursorPile, index) == 12288) {
               int runStart = index;
               int suit = this.getSuitBits(this.cursorPile, index);

               int expected;
               for(expected = 13; expected > 0 && index <= top; --expected, ++index) {
                  if (this.getRank(this.cursorPile, index) != expected || this.getSuitBits(this.cursorPile, index) != suit) {
                     --index;
                     break;
                  }
               }

               // After a removal, index becomes 0 so the outer ++ restarts the scan at slot 1 of
               // the shifted pile. Example: a king at 5 with the run ending at 17 gives
               // removeCards(pile, 5, 17), and top drops by 13.
               if (expected == 0) {
                  this.removeCards(this.cursorPile, runStart, index - 1);
                  index = 0;
                  if (this.scoring) {
                     this.score += 65;
                  } else {
                     this.score += 13;
                  }
               }

               top = this.pileSize[this.cursorPile];
            }
         }

         // A face-down card left on top after a removal is turned face up at once, without
         // animation.
         if (this.getCardType(this.cursorPile, top) == 0) {
            this.setCardType(this.cursorPile, top, top, 12288);
         }
      }

      // On a foundation, the card under the new top is removed, so pileSize stays at 1 while
      // canStack still compares with the top. Example: an ace at slot 1 plus a placed 2 gives size
      // 2, and removing slot 1 leaves the 2 alone.
      if ((this.piles[this.cursorPile][0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
         if (top > 1) {
            this.removeCards(this.cursorPile, top - 1, top - 1);
         }

         if (this.scoring) {
            this.score += cardPoints;
         } else {
            ++this.score;
         }
      }

      this.layoutPile(this.cursorPile, true);
      // Game 3's four preplaced aces never scored, so they are added back before comparing with
      // the full-deck target. Example: an unscored game 3 wins at score 48, since 48 + 4 = 52.
      int preplaced = 0;
      if (this.gameType == 3) {
         preplaced = 4;
      }

      this.wasteNarrowed = false;
      if (this.scoring) {
         if (this.score + cardPoints * preplaced == winScore) {
            this.onWin();
            return true;
         }
      } else if (this.score + preplaced == deckSize) {
         this.onWin();
         return true;
      }

      return false;
   }

   /**
    * Repaints the whole 240 by 320 screen on each call: background and fixed sprites, the piles,
    * the score and clock bar, and the pause box while paused.
    */
   public final void drawScene(Graphics g) {
      g.setColor(this.bgColor);
      g.fillRect(0, 0, 240, 320);
      drawSpriteAt(g, this.watermark, 45, 99, 5);
      drawSpriteAt(g, this.watermark, 40, 120, 6);
      drawSpriteAt(g, this.watermark, 40, 139, 7);
      drawSpriteAt(g, this.watermark, 40, 162, this.gameType);
      drawSpriteAt(g, this.watermark, 40, 174, 8);
      if (this.screenState == 0) {
         for(int pile = 0; pile < this.pileCount; ++pile) {
            // Rows below dealRow are already dealt, and the current row fills in pile by pile
            // up to dealPile.
            this.drawPile(g, pile, 65536, this.dealRow <= this.pileSize[pile] ? this.dealRow - 1 : this.pileSize[pile]);
         }

         for(int pile = 0; pile <= this.dealPile; ++pile) {
            if (this.dealRow <= this.pileSize[pile]) {
               this.drawCardAt(g, pile, this.dealRow, 65536, true);
            }
         }
      } else {
         // The cursor pile is skipped here and drawn last so it overlaps its neighbours. The
         // selected pile is drawn to visibleSize, which leaves the carried cards out once the
         // cursor has moved off it.
         for(int pile = 0; pile < this.pileCount; ++pile) {
            if (pile != this.cursorPile) {
               if (pile == this.selectedPile) {
                  this.drawPile(g, pile, 65536, this.visibleSize[pile]);
               } else if (this.cursorOnAllPiles) {
                  this.drawPile(g, pile, 65536, this.pileSize[pile]);
               } else {
                  // In hint mode each pile's flag is passed as the mode, so piles with no action
                  // use the 131072 look.
                  this.drawPile(g, pile, this.getPileFlags(pile), this.pileSize[pile]);
               }
            }
         }

         // With nothing carried, the cursor card is redrawn in full over the cards above it, with
         // pointer sprite 8 ten pixels lower. While carrying, the cursor pile shows its preview,
         // and sprite 9 marks cursorIndex.
         if (this.selectedPile == emptySlot) {
            this.drawPile(g, this.cursorPile, 196608, this.pileSize[this.cursorPile]);
            this.drawCardAt(g, this.cursorPile, this.cursorIndex, 196608, true);
            drawSpriteAt(g, this.cardImages, this.cardX[this.cursorPile][this.cursorIndex], this.cardY[this.cursorPile][this.cursorIndex] + 10, 8);
         } else {
            if (this.cursorPile == this.selectedPile) {
               this.drawPile(g, this.cursorPile, 196608, this.pileSize[this.cursorPile]);
            } else {
               this.drawPile(g, this.cursorPile, 196608, this.visibleSize[this.cursorPile]);
            }

            drawSpriteAt(g, this.cardImages, this.cardX[this.cursorPile][this.cursorIndex] + 9, this.cardY[this.cursorPile][this.cursorIndex] + 12, 9);
         }
      }

      int clockX = 211;
      drawSpriteAt(g, this.barSprite, barX, 293, 0);
      // Example: a scored game 0 with 12 cards on foundations has score 60 and shows 60 - 52 = 8,
      // while a fresh game 3 shows 0 - 48.
      if (this.scoring) {
         int shownScore;
         if (this.gameType == 3) {
            shownScore = this.score + scoreOffsetAlt;
         } else {
            shownScore = this.score + scoreOffset;
         }

         drawText(g, this.fonts, this.scorePrefix + shownScore + this.scoreSuffix, 30, 300, 20);
      } else {
         drawText(g, this.fonts, "" + this.score, 30, 300, 20);
      }

      drawSpriteAt(g, this.patternMark, 78, 250, this.midlet.pattern);
      // The loop below reads exactly indexes 0 to 4 of formatTime's result, so that string must be
      // at least five characters long.
      String time = JAMDATSolitaire2.formatTime(this.elapsedSeconds);

      // Draw the clock right to left, with narrower spacing for the colon.
      for(int charIndex = 4; charIndex >= 0; --charIndex) {
         char ch = time.charAt(charIndex);
         drawText(g, this.fonts, String.valueOf(ch), clockX, 300, 24);
         if (ch == ':') {
            clockX -= 5;
         } else {
            clockX -= 9;
         }
      }

      if (this.screenState == 2) {
         // The pause box is as wide as the longer line plus 4, and centred. Example: a 100-pixel
         // line gives width 104 at x 68.
         int width = Math.max(measureText(this.fonts, this.pauseLine1), measureText(this.fonts, this.pauseLine2)) + 4;
         int left = (240 - width) / 2;
         g.setColor(0);
         g.fillRect(left, 3, width, getLineHeight(this.fonts) * 2 + 4);
         g.setColor(14998050);
         g.drawRect(left, 3, width, getLineHeight(this.fonts) * 2 + 4);
         drawText(g, this.fonts, this.pauseLine1, 120, 5, 17);
         drawText(g, this.fonts, this.pauseLine2, 120, 5 + getLineHeight(this.fonts), 17);
      }

   }

   /**
    * Handles key codes. Each key first feeds the cheatCode check: '#' (35) arms it, and after that
    * each key minus 48 must match the next entry. Completing the sequence puts at least one second
    * on the clock, sets a scored game's score to the win threshold, and calls onWin.
    */
   public final void onAction(int key) {
      if (key == 35) {
         cheatArmed = true;
         cheatIndex = 0;
      } else {
         if (cheatArmed) {
            if (cheatCode[cheatIndex] == key - 48) {
               ++cheatIndex;
               if (cheatIndex == cheatCode.length) {
                  cheatArmed = false;
                  cheatIndex = 0;
                  if (this.elapsedSeconds < 1L) {
                     this.elapsedSeconds = 1L;
                  }

                  if (this.scoring) {
                     // Game 3 gets 240, which together with 5 points for each of its four aces
                     // matches the 260 that tryFinishMove treats as a win.
                     this.score = this.gameType == 3 ? 240 : winScore;
                  }

                  this.onWin();
               }
            } else {
               cheatArmed = false;
               cheatIndex = 0;
            }
         }

         // -9997 leaves for the menu, even during the deal but not while paused. Pending flips are
         // finished first so the saved state has those cards face up.
         if (key == -9997) {
            if (this.screenState == 2) {
               return;
            }

            this.clockTimer = 0;
            this.animTimer = 0;

            for(int slot = 0; slot < 3; ++slot) {
               if (this.flipPiles[slot] != emptySlot) {
                  int pile = this.flipPiles[slot];
                  if (this.gameType == 0 && pile == 1) {
                     int index = this.pileSize[1] - slot;
                     this.setCardType(1, index, index, 12288);
                  } else {
                     int index = this.pileSize[pile];
                     this.setCardType(pile, index, index, 12288);
                  }
               }
            }

            SolitaireMenuScreen.s_nextState = 1;
            this.saveGame(true);
            this.midlet.setNextScreen(this.midlet.menu);
         } else if (this.screenState == 2) {
            // While paused, only -9996 acts: it resumes play and the clock.
            if (key == -9996) {
               this.screenState = 1;
               this.midlet.toggleClock();
               this.clockTimer = -1;
               resetDirty();
            }

         } else if (this.screenState != 0) {
            // Key 53 saves and opens the menu in state 4. Other digit keys do nothing here, so
            // they only feed the sequence check above.
            if (key == 53) {
               SolitaireMenuScreen.s_nextState = 4;
               this.saveGame(true);
               this.midlet.setNextScreen(this.midlet.menu);
            } else {
               int oldPile = this.cursorPile;
               int oldIndex = this.cursorIndex;
               if (key >= 48 && key <= 57) {
                  return;
               }

               // -9996 picks up or places; 1, 2, 5 and 6 move up, left, right and down.
               // pickOrPlace returns true only after a win has left the screen, so nothing after
               // it may run.
               switch(key) {
               case -9996:
                  if (this.pickOrPlace()) {
                     return;
                  }
                  break;
               case 1:
                  this.moveCursorUp();
                  break;
               case 2:
                  this.moveCursorLeft();
                  break;
               case 5:
                  this.moveCursorRight();
                  break;
               case 6:
                  this.moveCursorDown();
               }

               // Carrying a card away from the game 0 waste narrows its fan by one 8-pixel step.
               // wasteNarrowed records this so the step can be given back.
               if (this.gameType == 0 && oldPile == 1 && this.selectedPile == 1 && this.cursorPile != 1 && this.pileSpreadX[1] > 0) {
                  this.pileSpreadX[1] -= 8;
                  this.layoutPile(1, false);
                  this.wasteNarrowed = true;
               }

               if (this.gameType == 0 && oldPile != 1 && this.selectedPile == 1 && this.cursorPile == 1 && this.drawThree) {
                  this.pileSpreadX[1] += 8;
                  this.layoutPile(1, false);
                  this.wasteNarrowed = false;
               }

               // On game 0's waste the cursor always rests on the top card.
               if (this.gameType == 0 && this.cursorPile == 1) {
                  this.cursorIndex = this.pileSize[this.cursorPile];
               }

               // When the cursor has changed pile, its index is chosen anew. With nothing carried,
               // key 1 jumps to the top card, and other moves keep roughly the same height.
               if (oldPile != this.cursorPile) {
                  if (this.selectedPile == emptySlot) {
                     if (key == 1) {
                        this.cursorIndex = this.pileSize[this.cursorPile];
                     } else {
                        // Pick the card closest in height to the previous cursor position.
                        int top = this.pileSize[this.cursorPile];
                        int oldY = this.cardY[oldPile][oldIndex];
                        int bestDistance = Integer.MAX_VALUE;

                        int distance;
                        // Scans down from the top card while each card is closer in y than the
                        // previous best, stopping at the first that is not. Example: with an old y
                        // of 100 and target cards at y 71 (top) and 61, the distances are 29 then
                        // 39, so the top card is chosen.
                        for(int index = top; index >= this.firstVisible[this.cursorPile] && (distance = Math.abs(this.cardY[this.cursorPile][index] - oldY)) < bestDistance; --index) {
                           bestDistance = distance;
                           this.cursorIndex = index;
                        }

                        // If the loop never ran, as on an empty pile, cursorIndex still holds the
                        // old pile's index, so it is clamped to the top.
                        if (this.cursorIndex > top) {
                           this.cursorIndex = top;
                        }

                        // Face-down cards cannot be picked, so the cursor climbs to the first
                        // face-up card or to the top.
                        while(this.getCardType(this.cursorPile, this.cursorIndex) == 0 && this.cursorIndex < top) {
                           ++this.cursorIndex;
                        }
                     }
                  } else {
                     if (this.cursorPile != this.selectedPile) {
                        // While carrying, the cursor sits on the first previewed card, one past
                        // the target's top. The source's visible height drops by the carried
                        // count, so the cards appear to have moved.
                        this.cursorIndex = this.pileSize[this.cursorPile] + 1;
                        this.visibleSize[this.selectedPile] = this.pileSize[this.selectedPile] - (this.visibleSize[this.cursorPile] - this.pileSize[this.cursorPile]);
                        this.layoutPile(this.selectedPile, true);
                        resetDirty();
                     } else {
                        // Back on the source, the preview is dropped and the cursor returns to the
                        // card that was picked.
                        this.cursorIndex = this.selectedIndex;
                        this.visibleSize[this.selectedPile] = this.pileSize[this.selectedPile];
                     }

                     if (oldPile != this.selectedPile) {
                        this.layoutPile(oldPile, false);
                     }

                     this.layoutPile(this.cursorPile, true);
                  }

                  if (this.gameType == 0 && oldPile == 1) {
                     resetDirty();
                  } else {
                     resetDirty();
                  }

                  // Only a change of pile plays the cursor sound; moves within a pile are silent.
                  if (this.midlet.soundOn) {
                     GameMidlet.getSound().playSound(this.soundCursor, 1, 2);
                  }
               }

               if (this.gameType == 0 && this.cursorPile == 1) {
                  resetDirty();
               } else {
                  resetDirty();
               }

            }
         }
      }
   }

   /**
    * Moves the cursor one card down its pile; past the top card, it leaves the pile through
    * upPile. In hint mode a pile with no action is passed over by moving right from it, and if
    * that finds nothing else the cursor stays on its old pile.
    */
   private final void moveCursorDown() {
      if (this.selectedPile == emptySlot) {
         // Only with nothing carried does down step within the pile; while carrying, it always
         // changes pile.
         if (++this.cursorIndex <= this.pileSize[this.cursorPile]) {
            return;
         }

         --this.cursorIndex;
      }

      if (this.upPile[this.cursorPile] != emptySlot) {
         int oldPile = this.cursorPile;
         this.cursorPile = this.upPile[this.cursorPile];
         if (!this.cursorOnAllPiles && this.getPileFlags(this.cursorPile) == 131072) {
            int targetPile = this.cursorPile;
            this.moveCursorRight();
            if (this.cursorPile == targetPile) {
               this.cursorPile = oldPile;
            }
         }
      }

   }

   /**
    * Handles fire. With nothing carried, it acts on the cursor pile's hint flag; on the source
    * pile, it drops the selection; elsewhere, it tries to place the carried run. It ends by
    * rebuilding the flags, and returns true only when a placement won the game.
    */
   private final boolean pickOrPlace() {
      if (this.selectedPile == emptySlot) {
         switch(this.getPileFlags(this.cursorPile)) {
         case 65536:
            this.selectedPile = this.cursorPile;
            this.selectedIndex = this.cursorIndex;
            if (this.midlet.soundOn) {
               GameMidlet.getSound().playSound(this.soundMove, 1, 2);
            }

            resetDirty();
            break;
         default:
            break;
         // Deals one card from pile 0 onto each of piles 1, 2 and 3 in its first flip frame, each
         // recorded in a flipPiles slot. animTimer 2 runs the animation like any nonzero value but
         // does not reseed the tick time as -1 would.
         case 262144:
            this.transferCards(0, 1, 1);
            this.setCardType(1, this.pileSize[1], this.pileSize[1], 4096);
            this.flipPiles[0] = 1;
            this.layoutPile(1, false);
            this.transferCards(0, 2, 1);
            this.setCardType(2, this.pileSize[2], this.pileSize[2], 4096);
            this.flipPiles[1] = 2;
            this.layoutPile(2, false);
            this.transferCards(0, 3, 1);
            this.setCardType(3, this.pileSize[3], this.pileSize[3], 4096);
            this.flipPiles[2] = 3;
            this.layoutPile(3, false);
            // cursorIndex 0 points at pile 0's base slot.
            this.cursorIndex = 0;
            this.layoutPile(0, false);
            this.layoutPile(1, false);
            this.layoutPile(2, false);
            this.layoutPile(3, false);
            resetDirty();
            this.animInterval = 100;
            this.animTimer = 2;
            break;
         case 327680: {
            // Draws 1 card, or 3 with drawThree, and fewer if the stock runs out. The fan widens
            // 8 pixels for each card after the first.
            this.pileSpreadX[1] = 0;
            int drawCount = 1;
            if (this.drawThree) {
               drawCount = 3;
            }

            // If the previous draw's cards are still turning, every waste card is made face up and
            // the slots are freed, so this draw can reuse them.
            if (this.flipPiles[0] == 1) {
               this.setCardType(1, 1, this.pileSize[1], 12288);
               this.flipPiles[0] = emptySlot;
               this.flipPiles[1] = emptySlot;
               this.flipPiles[2] = emptySlot;
            }

            // Draws up to drawCount cards and stops early when the stock is empty. Example:
            // drawing three with two cards left moves two cards and widens the fan by 8.
            for(int slot = 0; slot < drawCount; ++slot) {
               if (this.pileSize[0] > 0) {
                  this.transferCards(0, 1, 1);
                  this.setCardType(1, this.pileSize[1], this.pileSize[1], 4096);
                  this.flipPiles[slot] = 1;
                  // The cursor, on the stock, follows its top down by one for each card drawn.
                  --this.cursorIndex;
                  if (slot > 0) {
                     this.pileSpreadX[1] += 8;
                  }
               }
            }

            this.layoutPile(0, false);
            this.layoutPile(1, false);
            resetDirty();
            this.animInterval = 100;
            this.animTimer = 2;
            break;
         }
         // Recycling uses up one of the remaining recycles only in a scored game 0.
         case 393216:
            if (this.recyclesLeft > 0 && this.gameType == 0 && this.scoring) {
               --this.recyclesLeft;
            }

            if (this.flipPiles[0] == 1) {
               this.flipPiles[0] = emptySlot;
               this.flipPiles[1] = emptySlot;
               this.flipPiles[2] = emptySlot;
            }

            // Moving one card at a time reverses the order, so the last card drawn goes to the
            // bottom of the stock and the first drawn ends on top.
            for(int remaining = this.pileSize[1]; remaining > 0; --remaining) {
               this.transferCards(1, 0, 1);
            }

            // Every recycled card goes back face down, including any still in mid-flip.
            this.setCardType(0, 1, this.pileSize[0], 0);
            this.cursorIndex = this.pileSize[0];
            this.layoutPile(0, false);
            this.layoutPile(1, false);
            resetDirty();
            if (this.midlet.soundOn) {
               GameMidlet.getSound().playSound(this.soundFlip, 1, 2);
            }
         }
      } else if (this.selectedPile == this.cursorPile) {
         this.selectedPile = emptySlot;
         this.cursorIndex = this.pileSize[this.cursorPile];
         resetDirty();
         if (this.midlet.soundOn) {
            GameMidlet.getSound().playSound(this.soundMove, 1, 2);
         }
      } else {
         // In all-piles mode the cursor can stand on any pile, so the drop is checked here. A
         // refused drop discards the previews and, if the run came from a draw-three waste,
         // restores the waste's 8-pixel step. In hint mode the cursor only reaches piles marked
         // legal, so the move is committed without a check.
         if (this.cursorOnAllPiles && !this.canStack(this.selectedPile, this.selectedIndex, this.cursorPile)) {
            if (this.gameType == 0 && this.drawThree && this.selectedPile == 1) {
               this.pileSpreadX[1] += 8;
               this.layoutPile(1, false);
               this.wasteNarrowed = false;
            }

            this.layoutPile(this.cursorPile, false);
            this.layoutPile(this.selectedPile, false);
         } else if (this.tryFinishMove()) {
            return true;
         }

         // Whether the run was placed or refused, the selection ends and every preview is
         // discarded.
         this.cursorIndex = this.pileSize[this.cursorPile];
         this.selectedPile = emptySlot;
         resetDirty();

         for(int pile = 0; pile < this.pileCount; ++pile) {
            this.visibleSize[pile] = this.pileSize[pile];
         }

         if (this.midlet.soundOn) {
            GameMidlet.getSound().playSound(this.soundMove, 1, 2);
         }
      }

      this.refreshPileFlags();
      return false;
   }

   /**
    * Moves left around the link ring, skipping inactive piles when cursorOnAllPiles is false. It
    * stops back at the start after a full circle.
    */
   private final void moveCursorLeft() {
      if (this.cursorOnAllPiles) {
         this.cursorPile = this.leftPile[this.cursorPile];
      } else {
         int startPile = this.cursorPile;

         do {
            this.cursorPile = this.leftPile[this.cursorPile];
         } while(this.getPileFlags(this.cursorPile) == 131072 && this.cursorPile != startPile);
      }

   }

   /**
    * Counterpart of moveCursorLeft, using the rightPile links. moveCursorUp and moveCursorDown
    * also call it to pass over piles with no action.
    */
   public final void moveCursorRight() {
      if (this.cursorOnAllPiles) {
         this.cursorPile = this.rightPile[this.cursorPile];
      } else {
         int startPile = this.cursorPile;

         do {
            this.cursorPile = this.rightPile[this.cursorPile];
         } while(this.getPileFlags(this.cursorPile) == 131072 && this.cursorPile != startPile);
      }

   }

   /**
    * Moves the cursor one card up its pile, over face-up cards only. When the next card is face
    * down or is the header, or on game 0's waste, or while carrying, it leaves the pile through
    * upPile with the same hint-mode skipping as moveCursorDown.
    */
   private final void moveCursorUp() {
      if (this.selectedPile == emptySlot && (this.gameType != 0 || this.cursorPile != 1)) {
         // Example: with the cursor at 5 and card 4 face down, the index drops to 4, fails the
         // face-up test and returns to 5, and the cursor changes pile.
         if (--this.cursorIndex > 0 && this.getCardType(this.cursorPile, this.cursorIndex) == 12288) {
            return;
         }

         ++this.cursorIndex;
      }

      if (this.upPile[this.cursorPile] != emptySlot) {
         int oldPile = this.cursorPile;
         this.cursorPile = this.upPile[this.cursorPile];
         if (!this.cursorOnAllPiles && this.getPileFlags(this.cursorPile) == 131072) {
            int targetPile = this.cursorPile;
            this.moveCursorRight();
            if (this.cursorPile == targetPile) {
               this.cursorPile = oldPile;
            }
         }
      }

   }

   /**
    * Runs every frame with the current time in ms. animTimer drives card animations (nonzero while
    * running, -1 to start) with animInterval ms between steps, and clockTimer drives the clock.
    * Nothing advances while paused.
    */
   public final void onUpdate(long now) {
      // Input is turned back on at the first update after activation, once resources are loaded.
      if (this.pendingLoad) {
         GameMidlet.setInputEnabled(true);
         this.pendingLoad = false;
      }

      // A -1 timer seeds the reference time only while it is still 0; after that, each step
      // measures from the previous one.
      if (this.lastTickTime == 0L && this.animTimer == -1) {
         this.lastTickTime = now;
      }

      if (this.lastSecondTime == 0L && this.clockTimer == -1) {
         this.lastSecondTime = now;
      }

      // One animation step per animInterval ms, with none while paused.
      if (this.animTimer != 0 && now - this.lastTickTime > this.animInterval && this.screenState != 2) {
         this.lastTickTime = now;
         if (this.screenState == 0) {
            // Deal animation: reveal the next card, row by row across the piles.
            do {
               // Advances to the next pile that is tall enough for dealRow, wrapping to the next
               // row at the end; piles shorter than the row are skipped.
               ++this.dealPile;
               // Games 0 and 1 begin each later row at pile 1, so pile 0 takes part only in the
               // first row.
               if (this.dealPile == this.pileCount) {
                  if (this.gameType != 0 && this.gameType != 1) {
                     this.dealPile = 0;
                  } else {
                     this.dealPile = 1;
                  }

                  ++this.dealRow;
                  // Deal done: the animation stops, play begins, and the clock starts from now.
                  if (this.dealRow == this.dealEndRow) {
                     this.animInterval = 0;
                     this.animTimer = 0;
                     this.screenState = 1;
                     resetDirty();
                     this.clockStart = now;
                     this.clockTimer = -1;
                     return;
                  }
               }
            } while(this.dealRow > this.pileSize[this.dealPile]);

            // Marks only what the new card can change. A card near the top-left corner gets its
            // own 31 by 38 rectangle, any other top-row card the strip right of x 30, and lower
            // cards the area below y 45.
            if (this.cardY[this.dealPile][this.dealRow] < 38 && this.cardX[this.dealPile][this.dealRow] < 30) {
               addDirtyRect(this.cardX[this.dealPile][this.dealRow] - 1, this.cardY[this.dealPile][this.dealRow], 31, 38);
            } else if (this.cardY[this.dealPile][this.dealRow] < 38) {
               addDirtyRect(30, 0, 210, 320);
            } else {
               addDirtyRect(0, 45, 240, 275);
            }

            if (this.midlet.soundOn) {
            }
         } else {
            // Flip animation for newly turned cards.
            for(int slot = 0; slot < 3; ++slot) {
               // Each pending flip goes to 8192 on one tick, with the flip sound, and to face up
               // on the next, when its slot is freed. All slots advance together, so they finish
               // on the same tick and animTimer stops.
               if (this.flipPiles[slot] != emptySlot) {
                  int pile = this.flipPiles[slot];
                  // On game 0's waste, slot s names the card s below the top, so up to three drawn
                  // cards flip together.
                  if (this.gameType == 0 && pile == 1) {
                     int index = this.pileSize[1] - slot;
                     if (this.getCardType(1, index) == 4096) {
                        this.setCardType(1, index, index, 8192);
                        if (this.midlet.soundOn) {
                           GameMidlet.getSound().playSound(this.soundFlip, 1, 2);
                        }
                     } else {
                        this.setCardType(1, index, index, 12288);
                        this.flipPiles[slot] = emptySlot;
                        this.animTimer = 0;
                     }

                     resetDirty();
                  } else {
                     int index = this.pileSize[pile];
                     if (this.getCardType(pile, index) == 4096) {
                        this.setCardType(pile, index, index, 8192);
                        if (this.midlet.soundOn) {
                           GameMidlet.getSound().playSound(this.soundFlip, 1, 2);
                        }
                     } else {
                        this.setCardType(pile, index, index, 12288);
                        this.flipPiles[slot] = emptySlot;
                        this.animTimer = 0;
                     }

                     resetDirty();
                  }
               }
            }
         }
      }

      // At most once a second, elapsedSeconds is recomputed from clockStart rather than by
      // counting ticks, so late frames lose no time.
      if (this.clockTimer != 0 && now - this.lastSecondTime > 1000L && this.screenState != 2) {
         this.lastSecondTime = now;
         if (this.clockStart == 0L) {
            this.clockStart = now;
         }

         // clockStart is when the clock started, and elapsed seconds are added on top of
         // elapsedBase.
         this.elapsedSeconds = this.elapsedBase + (now - this.clockStart) / 1000L;
         resetDirty();
      }

   }

   /**
    * Command 2 pauses: it stops the clock, saves the game and releases all sounds. Command 3
    * recreates the three sound players after such a release.
    */
   public final void onCommand(int command) {
      if (command == 2) {
         this.screenState = 2;
         this.clockTimer = 0;
         this.saveGame(true);
         GameMidlet.getSound().stopAll();
         GameMidlet.getSound().closeAll();
      } else if (command == 3) {
         Object[] moveSound = getArray((short)8);
         this.soundMove = GameMidlet.getSound().createPlayer(getBytes(moveSound), getMimeType(moveSound));
         Object[] flipSound = getArray((short)9);
         this.soundFlip = GameMidlet.getSound().createPlayer(getBytes(flipSound), getMimeType(flipSound));
         Object[] cursorSound = getArray((short)10);
         this.soundCursor = GameMidlet.getSound().createPlayer(getBytes(cursorSound), getMimeType(cursorSound));
      }

   }

   /**
    * On activation, loads the resource groups, sprites, strings, colours for colorScheme and sound
    * players, and clears the code-entry state; input waits on pendingLoad. On deactivation, drops
    * every reference, including the pile arrays, so startGame must run again before the screen
    * draws or takes input.
    */
   public final void onActiveChanged(boolean active) {
      if (active) {
         loadGroup((short)3, null);
         selectResource((short)3);
         this.fonts = getRecord((short)0);
         short[] groups;
         (groups = new short[5])[0] = 16;
         groups[1] = 5;
         groups[2] = 20;
         groups[3] = JAMDATSolitaire2.backLabelIndex;
         groups[4] = JAMDATSolitaire2.titleLabelIndex;
         loadGroup((short)16, null);
         loadGroup((short)5, null);
         loadGroup((short)20, null);
         loadGroup(JAMDATSolitaire2.backLabelIndex, null);
         loadGroup(JAMDATSolitaire2.titleLabelIndex, null);
         loadGroup((short)12, groups);
         selectResource((short)12);
         this.scorePrefix = getString((short)13);
         this.scoreSuffix = getString((short)14);
         this.barSprite = instantiateSprite((short)3);
         this.cardImages = instantiateSprite((short)0);
         this.symbolImages = instantiateSprite((short)2);
         this.patternMark = instantiateSprite((short)4);
         // Colours are read from tables indexed by colorScheme, so colorScheme must be set, by
         // loadGame(false) or clearSavedState, before activation.
         this.bgColor = ((int[])getObject((short)5))[this.colorScheme];
         this.cardFill = ((int[])getObject((short)6))[this.colorScheme];
         this.cardBorder = ((int[])getObject((short)7))[this.colorScheme];
         this.pauseLine1 = getString((short)11);
         this.pauseLine2 = getString((short)12);
         Object[] moveSound = getArray((short)8);
         this.soundMove = GameMidlet.getSound().createPlayer(getBytes(moveSound), getMimeType(moveSound));
         Object[] flipSound = getArray((short)9);
         this.soundFlip = GameMidlet.getSound().createPlayer(getBytes(flipSound), getMimeType(flipSound));
         Object[] cursorSound = getArray((short)10);
         this.soundCursor = GameMidlet.getSound().createPlayer(getBytes(cursorSound), getMimeType(cursorSound));
         cheatArmed = false;
         cheatIndex = 0;
         this.watermark = instantiateSprite((short)1);
         this.setKey(0, "", newRect(0, 0, 0, 0), 5);
         this.setKey(1, "", newRect(0, 0, 0, 0), 5);
         this.pendingLoad = true;
      } else {
         this.barSprite = null;
         this.cardImages = null;
         this.symbolImages = null;
         this.patternMark = null;
         this.watermark = null;
         this.piles = null;
         this.pileSize = null;
         this.visibleSize = null;
         this.placeLimit = null;
         this.takeLimit = null;
         this.cardX = null;
         this.cardY = null;
         this.downPile = null;
         this.firstVisible = null;
         this.flipPiles = null;
         this.leftPile = null;
         this.pileSpreadY = null;
         this.pileSpreadX = null;
         this.rightPile = null;
         this.upPile = null;
         this.fonts = null;
         this.scorePrefix = null;
         this.scoreSuffix = null;
         this.pauseLine1 = null;
         this.pauseLine2 = null;
         GameMidlet.getSound().stopAll();
         GameMidlet.getSound().closeAll();
         unloadResource((short)3);
         unloadResource((short)16);
         unloadResource((short)5);
         unloadResource((short)12);
         unloadResource(JAMDATSolitaire2.backLabelIndex);
         // -1 marks the screen as holding no running game time.
         this.elapsedBase = -1L;
      }

   }

   /**
    * Removes slots first to last inclusive by shifting the cards above them down. Example: with
    * pileSize 20, first 5 and last 17, slots 18 to 20 are copied into 5 to 7, leaving 7 cards.
    */
   private final void removeCards(int pile, int first, int last) {
      System.arraycopy(this.piles[pile], last + 1, this.piles[pile], first, this.pileSize[pile] - last);
      this.pileSize[pile] -= last - first + 1;
      this.visibleSize[pile] = this.pileSize[pile];
   }

   /**
    * With true, writes the game record for gameType and then the settings record, switching
    * saveKey to the settings name for the final write. With false, writes only the settings
    * record, under the current saveKey. Synchronized, so two calls cannot interleave their saveKey
    * changes and writes.
    */
   public final synchronized void saveGame(boolean gameState) {
      byte[] data = this.encodeState(gameState);
      if (gameState) {
         switch(this.gameType) {
         case 0:
            this.saveKey = "SDK";
            break;
         case 1:
            this.saveKey = "SDS";
            break;
         case 2:
            this.saveKey = "SDF";
            break;
         case 3:
            this.saveKey = "SDC";
            break;
         case 4:
            this.saveKey = "SDY";
         }

         // Gives back the 8 pixels taken from the waste fan in the saved deal only, which holds
         // the carried card on the waste. The card is still carried, so the fan in memory stays.
         if (this.wasteNarrowed) {
            this.pileSpreadX[1] += 8;
            data = this.encodeState(true);
            this.pileSpreadX[1] -= 8;
         }

         GameMidlet.recordStoreIO((byte)0, this.saveKey, data);
         // Encoding the settings also folds any new score into the totals, so each game save
         // updates the statistics too.
         data = this.encodeState(false);
         this.saveKey = "SDO";
      }

      GameMidlet.recordStoreIO((byte)0, this.saveKey, data);
   }

   /**
    * Replaces the face bits of slots first to last inclusive. -61441 clears bits 12-15 and keeps
    * the rank, suit and all other bits.
    */
   private final void setCardType(int pile, int first, int last, int faceState) {
      int[] cards = this.piles[pile];

      for(int index = first; index <= last; ++index) {
         cards[index] &= -61441;
         cards[index] |= faceState;
      }

   }

   /**
    * placeLimit caps the cards placed on the pile at once, and takeLimit the cards taken from it.
    * flags becomes the header word.
    */
   private final void setPileLimits(int pile, int placeLimit, int takeLimit, int flags) {
      this.placeLimit[pile] = placeLimit;
      this.takeLimit[pile] = takeLimit;
      this.piles[pile][0] = flags;
   }

   private final void setPileLinks(int pile, int up, int right, int down, int left) {
      this.upPile[pile] = up;
      this.rightPile[pile] = right;
      this.downPile[pile] = down;
      this.leftPile[pile] = left;
   }

   /**
    * Sets the base position in slot 0 and the fan budgets that layoutPile divides among the cards.
    */
   private final void setPileSpread(int pile, int x, int y, int spreadX, int spreadY) {
      this.cardX[pile][0] = x;
      this.cardY[pile][0] = y;
      this.pileSpreadX[pile] = spreadX;
      this.pileSpreadY[pile] = spreadY;
   }

   /**
    * -983041 clears bits 16-19, so a pile holds one hint flag at a time while its rule bits and
    * base rank and suit stay.
    */
   private final void setPileFlags(int pile, int flags) {
      this.piles[pile][0] &= -983041;
      this.piles[pile][0] |= flags;
   }

   // Places each card of the pile into a random free slot.
   private final void shufflePile(int pile) {
      Random random = new Random();
      int[] cards = this.piles[pile];
      // shuffled has one slot per card of a full deck. A slot holding 0 is free, which works
      // because no card word is 0, every rank being at least 1.
      int[] shuffled = new int[cards.length - 1];
      int remaining = this.pileSize[pile];

      while(remaining > 0) {
         // Takes cards from the top down. skip, from 0 to remaining-1, picks which of the free
         // slots still left gets this card.
         int skip = Math.abs(random.nextInt()) % remaining--;

         int slot;
         // Counts free slots until skip goes negative, so slot ends one past the chosen free slot.
         // Example: with skip 1 and shuffled starting 0, x, 0, the loop passes slots 0 and 2 and
         // ends at 3, so the card goes into slot 2.
         for(slot = 0; skip >= 0; ++slot) {
            if (shuffled[slot] == 0) {
               --skip;
            }
         }

         shuffled[slot - 1] = cards[remaining + 1];
      }

      // Writes all 52 slots back. For a shorter pile, such as game 3's 48 cards, the unused tail
      // above pileSize becomes zeros.
      System.arraycopy(shuffled, 0, cards, 1, shuffled.length);
   }

   /**
    * Ends a won game: stops the clock, records an unscored time among the five best, clears the
    * in-progress flag, saves, and hands the menu state 22.
    */
   private final void onWin() {
      this.clockTimer = 0;
      if (!this.scoring) {
         // Insert the time into the sorted list of best times.
         int rank = 0;
         while (rank < 5) {
            // Best times are kept ascending, with 0 meaning an empty entry. The scan passes
            // entries that are set and not slower than this time, shifts the rest down one,
            // dropping the fifth, and inserts. Example: [60, 90, 0, 0, 0] with 75 becomes [60, 75,
            // 90, 0, 0]; a time slower than all five recorded ones is not stored.
            if (this.elapsedSeconds >= this.midlet.bestTimes[this.gameType][rank] && this.midlet.bestTimes[this.gameType][rank] != 0L) {
               ++rank;
               continue;
            }

            for(int shift = 3; shift >= rank; --shift) {
               this.midlet.bestTimes[this.gameType][shift + 1] = this.midlet.bestTimes[this.gameType][shift];
            }

            this.midlet.bestTimes[this.gameType][rank] = this.elapsedSeconds;
            break;
         }
      }

      this.midlet.inProgress[this.gameType] = false;
      SolitaireMenuScreen.s_nextState = 22;
      this.saveGame(true);
      this.midlet.setNextScreen(this.midlet.menu);
   }
}
