/*
 * Keeps the game view of a tile map: it places the camera on the controlled entity, paints the
 * map, collects and depth-sorts visible tile groups and entities into a flat sprite list, and
 * finds paths on a grid. The map is painted either straight from tiles or through a wrap-around
 * tile buffer that is refreshed only where the view has scrolled. The constructor publishes itself
 * in the static instance and sizes the sprite list, cost grid and search queue from the map. paint
 * sets a clip, calls drawMap and the subclass's drawOverlay, then hands off to the shared
 * DrawQueue. Static frames are drawn into the buffer by redrawRegion and otherwise repainted only
 * inside dirty rectangles that animated sprites record through addDirtyRect.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameSession {
   /**
    * When true, frames whose tile set width exceeds 1 are treated as animated and kept out of the
    * tile buffer; when false, drawSprite and drawVisible treat every frame as static.
    */
   private static boolean cullEnabled = true;
   /**
    * Increasing gap sequence for sortSprites; the search for a starting gap begins at index 7 and
    * stops at index 17.
    */
   private static int[] shellGaps = new int[]{1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
   /**
    * Scratch rectangle reused by isVisible and collectSprites; transform and getBoundsInto return
    * the array that is stored back here.
    */
   protected int[] rect;
   /**
    * Flat sprite list of four shorts per entry: kind (0 for an entity, 100 plus the group for
    * tiles), index within its source, sort key and x.
    */
   protected short[] spriteData;
   protected int spriteCount;
   public TileMap map;
   /**
    * Top-left of the view in world pixels, set by updateCamera; negative when the map is smaller
    * than the screen on that axis.
    */
   public static int cameraX;
   public static int cameraY;
   public static int viewHeight;
   public static int viewWidth;
   public static int screenHeight;
   public static int screenWidth;
   /**
    * Screen-space rectangles {x, y, w, h} around animated sprites drawn this frame; static sprites
    * are repainted only inside them.
    */
   protected Vector dirtyRects;
   public static GameSession instance;
   private int cachedMinX;
   private int cachedMinY;
   private int cachedMaxX;
   private int cachedMaxY;
   private Vector hitList;
   public static DrawQueue renderer = new DrawQueue();
   public static Object pending;
   private boolean dirty;
   /**
    * Search cost per doubled-grid cell: 0 means unvisited, -1 means blocked, and any other value
    * is 1 plus the accumulated step cost.
    */
   private short[][] costGrid;
   /**
    * All-zero row copied over each costGrid row to clear it before a search.
    */
   private short[] blankRow;
   /**
    * Ring buffer of cells packed as x << 16 | y; it grows when full.
    */
   private int[] queue;
   /**
    * Eight neighbour steps {dx, dy, cost}: straight moves cost 2 and diagonals 3, and the straight
    * ones come first, so backtracking tries them first.
    */
   private static final byte[][] directions = new byte[][]{{-1, 0, 2}, {1, 0, 2}, {0, -1, 2}, {0, 1, 2}, {-1, -1, 3}, {1, -1, 3}, {-1, 1, 3}, {1, 1, 3}};

   public static void reset() {
   }

   /**
    * Centres the view on the controlled entity, reading its getWidth and getHeight as its
    * position, with the view 50 pixels higher, then clamps it to the map. Nothing changes while
    * there is no controlled entity or the scene has no map.
    */
   public static void updateCamera() {
      if(GameMidlet.instance.getControlledEntity() != null) {
         Scene scene = GameMidlet.instance.currentScene();
         if(scene.map == null) {
            return;
         }

         cameraX = (short)(GameMidlet.instance.getControlledEntity().getWidth() - screenWidth / 2);
         cameraY = (short)(GameMidlet.instance.getControlledEntity().getHeight() - screenHeight / 2 - 50);
         if(cameraX < 0) {
            cameraX = 0;
         }

         if(cameraY < 0) {
            cameraY = 0;
         }

         // Largest camera position that keeps the screen inside the map; the casts truncate to 16
         // bits.
         short maxX = (short)(GameMidlet.instance.currentScene().map.width - screenWidth);
         short maxY = (short)(GameMidlet.instance.currentScene().map.height - screenHeight);
         if(cameraX > maxX) {
            cameraX = maxX;
         }

         if(cameraY > maxY) {
            cameraY = maxY;
         }

         // a map smaller than the screen is centred
         if(maxX < 0) {
            // maxX is negative here, so the camera starts left of the map: a 200 pixel map on a
            // 240 pixel screen gives maxX -40 and cameraX -20, leaving 20 pixels on each side.
            cameraX = (short)(maxX / 2);
         }

         if(maxY < 0) {
            cameraY = (short)(maxY / 2);
         }
      }

   }

   /**
    * Sets the static instance before building the TileMap, then sizes the sprite list and search
    * arrays; allocateSprites and the array sizes depend on the map, so they must follow it.
    */
   public GameSession(TileMapData data) {
      this.rect = new int[4];
      this.dirtyRects = new Vector();
      this.hitList = new Vector();
      this.dirty = false;
      instance = this;
      this.map = new TileMap(data);
      this.allocateSprites();
      this.costGrid = new short[this.map.doubledRows][this.map.doubledCols];
      this.blankRow = new short[this.map.doubledCols];
      // Precedence makes this (doubledRows + doubledCols) * 16 entries.
      this.queue = new int[this.map.doubledRows + this.map.doubledCols << 4];
   }

   /**
    * collectSprites tests visibility against the current camera, so the rebuilt list matches the
    * camera at the time of the call.
    */
   public final void refresh() {
      Sprite.init();
      this.collectSprites();
   }

   /**
    * Reserves four shorts for every tile in every group, every current entity and 100 spare
    * entries. collectSprites fills the array in place, so more visible entries than this capacity
    * would overrun it.
    */
   private void allocateSprites() {
      int groupCount = this.map.level.tileGroups.length;
      this.spriteCount = 0;

      for(int i = 0; i < groupCount; ++i) {
         this.spriteCount += this.map.level.tileGroups[i].size();
      }

      this.spriteCount += EntityList.entities.size() + 100;
      this.spriteData = new short[this.spriteCount << 2];
   }

   /**
    * When the view is larger than the map on an axis, the clip narrows to the map's pixel size,
    * starting at the negated offset; that is where the map begins on screen when updateCamera has
    * made the offset negative.
    */
   public void paint(Graphics graphics, int offsetX, int offsetY) {
      int clipX = 0;
      int clipY = 0;
      int clipWidth = viewWidth;
      int clipHeight = viewHeight;
      if(viewWidth > this.map.getPixelWidth()) {
         clipX = -offsetX;
         clipWidth = this.map.getPixelWidth();
      }

      if(viewHeight > this.map.getPixelHeight()) {
         clipY = -offsetY;
         clipHeight = this.map.getPixelHeight();
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if(this.map.level != null) {
         this.drawMap(graphics, offsetX, offsetY);
      }

      // The overlay is drawn under the map clip; the clip then returns to the full view before the
      // controlled entity prepares and the DrawQueue draws everything queued.
      this.drawOverlay(graphics, offsetX, offsetY);
      graphics.setClip(0, 0, viewWidth, viewHeight);
      GameMidlet.instance.getControlledEntity().prepareDraw();
      DrawQueue.drawAll(graphics);
   }

   protected abstract void drawOverlay(Graphics graphics, int offsetX, int offsetY);

   /**
    * Uses the wrap-around buffer when the map needs one and it exists, otherwise draws tiles
    * straight to the screen. The buffer holds screenCols by screenRows tiles, each placed at its
    * column and row modulo those counts, so scrolling only has to redraw the tiles newly exposed.
    */
   private void drawMap(Graphics graphics, int offsetX, int offsetY) {
      if(this.map.needsBuffer && this.map.buffer != null) {
         int firstCol = offsetX / this.map.tileWidth;
         int lastCol = firstCol + this.map.screenCols - 1;
         int firstRow = offsetY / this.map.tileHeight;
         int lastRow = firstRow + this.map.screenRows - 1;
         // A dirty map clears the buffer to black, redraws the whole visible range and resets the
         // cached range.
         if(this.map.dirty) {
            this.map.dirty = false;
            this.map.bufferGraphics.setColor(0);
            this.map.bufferGraphics.setClip(0, 0, this.map.bufferWidth, this.map.bufferHeight);
            this.map.bufferGraphics.fillRect(0, 0, this.map.bufferWidth, this.map.bufferHeight);
            this.redrawRegion(firstCol, firstRow, lastCol, lastRow);
            this.cachedMinX = firstCol;
            this.cachedMaxX = lastCol;
            this.cachedMinY = firstRow;
            this.cachedMaxY = lastRow;
         }

         int from;
         int to;
         // Horizontal scroll redraws only the columns between the cached range and the new one, on
         // the cached rows. With cached columns 3 to 12 and a new range of 5 to 14, the else
         // branch redraws 13 to 14; a jump to 20 to 29 clamps from up to 20, so the whole new
         // range is redrawn.
         if(this.cachedMinX != firstCol) {
            if(firstCol < this.cachedMinX) {
               from = firstCol;
               if((to = this.cachedMinX - 1) > lastCol) {
                  to = lastCol;
               }
            } else {
               from = this.cachedMaxX + 1;
               to = lastCol;
               if(from < firstCol) {
                  from = firstCol;
               }
            }

            this.redrawRegion(from, this.cachedMinY, to, this.cachedMaxY);
            this.cachedMinX = firstCol;
            this.cachedMaxX = lastCol;
         }

         // The vertical update runs after the column update, so it spans the new columns, which
         // also fills the corner exposed by a diagonal scroll.
         if(this.cachedMinY != firstRow) {
            if(firstRow < this.cachedMinY) {
               from = firstRow;
               if((to = this.cachedMinY - 1) > lastRow) {
                  to = lastRow;
               }
            } else {
               from = this.cachedMaxY + 1;
               to = lastRow;
               if(from < firstRow) {
                  from = firstRow;
               }
            }

            this.redrawRegion(this.cachedMinX, from, this.cachedMaxX, to);
            this.cachedMinY = firstRow;
            this.cachedMaxY = lastRow;
         }

         // the buffer wraps around, so the view may be drawn in up to four parts
         int srcX = offsetX % this.map.bufferWidth;
         int endX = (offsetX + viewWidth) % this.map.bufferWidth;
         // endX not greater than srcX means the view crosses the buffer's right edge, and likewise
         // for y. With bufferHeight 200, offsetY 350 and viewHeight 160, srcY is 150 and endY is
         // 110, so 50 rows come from the bottom of the buffer and the next 110 from its top.
         int srcY = offsetY % this.map.bufferHeight;
         int endY = (offsetY + viewHeight) % this.map.bufferHeight;
         // The current clip is saved so each part can restore it and then narrow it with clipRect.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         if(endX > srcX) {
            if(endY > srcY) {
               graphics.drawImage(this.map.buffer, -srcX, -srcY, 0);
            } else {
               // Vertical wrap only: the top strip shows buffer rows from srcY to the bottom, and
               // the lower strip draws the buffer again, shifted down by bufferHeight - srcY, to
               // show rows 0 to endY.
               graphics.clipRect(0, 0, viewWidth, this.map.bufferHeight - srcY);
               graphics.drawImage(this.map.buffer, -srcX, -srcY, 0);
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(0, this.map.bufferHeight - srcY, viewWidth, endY);
               graphics.drawImage(this.map.buffer, -srcX, this.map.bufferHeight - srcY, 0);
            }
         } else if(endY > srcY) {
            // Horizontal wrap only, split the same way by columns.
            graphics.clipRect(0, 0, this.map.bufferWidth - srcX, viewHeight);
            graphics.drawImage(this.map.buffer, -srcX, -srcY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(this.map.bufferWidth - srcX, 0, endX, viewHeight);
            graphics.drawImage(this.map.buffer, this.map.bufferWidth - srcX, -srcY, 0);
         } else {
            graphics.clipRect(0, 0, this.map.bufferWidth - srcX, this.map.bufferHeight - srcY);
            graphics.drawImage(this.map.buffer, -srcX, -srcY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(this.map.bufferWidth - srcX, 0, endX, this.map.bufferHeight - srcY);
            graphics.drawImage(this.map.buffer, this.map.bufferWidth - srcX, -srcY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, this.map.bufferHeight - srcY, this.map.bufferWidth - srcX, endY);
            graphics.drawImage(this.map.buffer, -srcX, this.map.bufferHeight - srcY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(this.map.bufferWidth - srcX, this.map.bufferHeight - srcY, endX, endY);
            graphics.drawImage(this.map.buffer, this.map.bufferWidth - srcX, this.map.bufferHeight - srcY, 0);
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         this.drawTiles(graphics, offsetX, offsetY);
      }
   }

   /**
    * Searches the doubled grid from start to end across cells whose flags share a bit with mask.
    * It returns the route's corner points as {x, y} pairs, leaving out the start and ending at the
    * end cell. It returns null when a coordinate is outside the grid, when start equals end, when
    * the end cell is not passable, or when the queue empties without reaching the end. The start
    * cell's flags are not checked. The method is synchronized because every call shares costGrid
    * and queue.
    */
   public final synchronized short[][] findPath(int startX, int startY, int endX, int endY, byte mask) {
      if(startX >= 0 && startX < this.map.doubledCols && startY >= 0 && startY < this.map.doubledRows && endX >= 0 && endX < this.map.doubledCols && endY >= 0 && endY < this.map.doubledRows) {
         if(startX == endX && startY == endY) {
            return null;
         } else if((this.map.flags[endY][endX] & mask) == 0) {
            return null;
         } else {
            for(int row = 0; row < this.map.doubledRows; ++row) {
               System.arraycopy(this.blankRow, 0, this.costGrid[row], 0, this.map.doubledCols);
            }

            int length = this.queue.length;
            int head = 0;
            int tail = 1;
            boolean found = false;
            this.costGrid[startY][startX] = 1;
            this.queue[0] = startX << 16 | startY;

            while(head != tail) {
               // The cell is unpacked and head advanced before neighbours are queued, so a front
               // insertion lands where this entry was.
               int x = this.queue[head] >> 16 & '\uffff';
               int y = this.queue[head] & '\uffff';
               short cost = this.costGrid[y][x];
               if(++head >= length) {
                  head = 0;
               }

               // The search stops the first time the end cell is taken from the queue, so its cost
               // is whatever had been set by then.
               if(x == endX && y == endY) {
                  found = true;
                  break;
               }

               for(int dir = 0; dir < 8; ++dir) {
                  byte[] step = directions[dir];
                  int nextX = x + step[0];
                  int nextY = y + step[1];
                  byte stepCost = step[2];
                  short nextCost;
                  // A neighbour is handled when it is unvisited or can be reached more cheaply.
                  // Blocked cells hold -1, which never exceeds a positive cost, so they are not
                  // revisited; a cell reached more cheaply is queued again.
                  if(nextX >= 0 && nextX < this.map.doubledCols && nextY >= 0 && nextY < this.map.doubledRows && ((nextCost = this.costGrid[nextY][nextX]) == 0 || nextCost > cost + stepCost)) {
                     // An unvisited cell without a mask bit is marked blocked and is not queued.
                     if(nextCost == 0 && (this.map.flags[nextY][nextX] & mask) == 0) {
                        this.costGrid[nextY][nextX] = -1;
                     } else {
                        this.costGrid[nextY][nextX] = (short)(cost + stepCost);
                        // steps towards the target go to the front of the queue
                        if((nextY - y) * (endY - y) >= 0 && (nextX - x) * (endX - x) >= 0) {
                           // Under the test above, from (5,5) towards (9,2) the step (1,-1) gives
                           // products 4 and 3 and goes to the front, while the step (0,1) gives a
                           // dy product of -3 and goes to the back. A zero product counts as
                           // towards.
                           if(--head < 0) {
                              head = length - 1;
                           }

                           this.queue[head] = nextX << 16 | nextY;
                        } else {
                           this.queue[tail] = nextX << 16 | nextY;
                           if(++tail >= length) {
                              tail = 0;
                           }
                        }

                        // Head and tail have met, so the ring is full. [0, tail) stays at the
                        // start and [head, length) moves to the end of the larger array. 1120
                        // grows to 1680.
                        if(tail == head) {
                           int newLength = length * 3 / 2;
                           int[] grown = new int[newLength];
                           System.arraycopy(this.queue, 0, grown, 0, tail);
                           int rest = length - head;
                           System.arraycopy(this.queue, head, grown, newLength - rest, rest);
                           head = newLength - rest;
                           length = newLength;
                           this.queue = grown;
                        }
                     }
                  }
               }
            }

            // Backtracks from the end, each time moving to the first neighbour whose cost is
            // exactly this cell's cost minus the step cost. Costs start at 1 and grow by at least
            // 2 per step, so an array of length cost has room for every cell; it is filled from
            // the back, and the used part begins at index + 1.
            if(found) {
               int remaining = this.costGrid[endY][endX];
               short[][] path = new short[remaining][2];
               int index = remaining - 1;

               while(endX != startX || endY != startY) {
                  path[index][0] = (short)endX;
                  path[index][1] = (short)endY;
                  --index;

                  for(int dir = 0; dir < 8; ++dir) {
                     byte[] step = directions[dir];
                     int prevX = endX + step[0];
                     int prevY = endY + step[1];
                     byte stepCost = step[2];
                     if(prevX >= 0 && prevX < this.map.doubledCols && prevY >= 0 && prevY < this.map.doubledRows && this.costGrid[prevY][prevX] == remaining - stepCost) {
                        endX = prevX;
                        endY = prevY;
                        remaining -= stepCost;
                        break;
                     }
                  }
               }

               // For start (0,0) and end (2,0) the costs are 1, 3 and 5: path has length 5, cells
               // (1,0) and (2,0) fill slots 3 and 4, index ends at 2, and trimmed holds those two
               // cells.
               short[][] trimmed = new short[path.length - index - 1][2];
               System.arraycopy(path, index + 1, trimmed, 0, trimmed.length);
               if(trimmed == null) {
                  return null;
               } else {
                  // keep only the points where the direction changes
                  Vector corners = new Vector();
                  int lastDx = 0;
                  int lastDy = 0;

                  // A point is kept when the step to the next point differs from the previous
                  // step. Because lastDx and lastDy start at 0, the first point is always kept,
                  // and the end is appended after the loop.
                  for(int k = 0; k < trimmed.length - 1; ++k) {
                     int dx = trimmed[k][0] - trimmed[k + 1][0];
                     int dy = trimmed[k][1] - trimmed[k + 1][1];
                     if(dx != lastDx || dy != lastDy) {
                        lastDx = dx;
                        lastDy = dy;
                        corners.addElement(trimmed[k]);
                     }
                  }

                  corners.addElement(trimmed[trimmed.length - 1]);

                  // drop corners that a straight line can skip
                  for(int from = 0; from < corners.size() - 2; ++from) {
                     // The update leaves to unchanged, so after each removal the pass tests from
                     // against the element that has moved into from + 2, stopping at the first
                     // blocked line. The first and last corners are never removed.
                     for(int to = from + 2; to < corners.size(); --to, ++to) {
                        short[] first = (short[])corners.elementAt(from);
                        short[] second = (short[])corners.elementAt(to);
                        if(!this.isPathClear(first[0], first[1], second[0], second[1], mask)) {
                           break;
                        }

                        corners.removeElementAt(from + 1);
                     }
                  }

                  short[][] result = new short[corners.size()][];
                  corners.copyInto(result);
                  return result;
               }
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Unbuffered path: draws each tile that overlaps the view straight to graphics, with columns
    * and rows clamped to the map and the end exclusive. Nothing is drawn while the map is loading.
    */
   private void drawTiles(Graphics graphics, int offsetX, int offsetY) {
      int firstCol = this.map.toTileX(offsetX);
      int firstRow = this.map.toTileY(offsetY);
      if(firstCol < 0) {
         firstCol = 0;
      }

      if(firstRow < 0) {
         firstRow = 0;
      }

      int endCol = Math.min(this.map.cols, this.map.toTileX(offsetX + viewWidth) + 1);
      int endRow = Math.min(this.map.rows, this.map.toTileY(offsetY + viewHeight) + 1);

      for(int row = firstRow; row < endRow; ++row) {
         if(row >= 0 && row < this.map.rows && !this.map.loading) {
            int[] tileRow = this.map.tiles[row];

            for(int col = firstCol; col < endCol; ++col) {
               if(col >= 0 && col < this.map.cols) {
                  this.drawTile(graphics, col * this.map.tileWidth - offsetX, row * this.map.tileHeight - offsetY, col, tileRow);
               }
            }
         }
      }

   }

   /**
    * Builds spriteData for the current camera in draw order. A tile's key is its y plus
    * levelHeight times (group - 2); an entity's key is its getHeight plus levelHeight times
    * (getDepth - 2), so each step in depth shifts it by levelHeight. Only two ranges are sorted:
    * entities together with group 2 tiles, and group 5 tiles on their own. Groups 0, 1, 3, 4 and 6
    * keep their list order. At least six tile groups must exist; a seventh is read only when
    * present.
    */
   protected void collectSprites() {
      int index = 0;
      int levelHeight = this.map.level.height;
      int groupCount = this.map.level.tileGroups.length;

      for(int group = 0; group < 2; ++group) {
         int size = this.map.level.tileGroups[group].size();

         for(int k = 0; k < size; ++k) {
            short[] tile = (short[])this.map.level.tileGroups[group].elementAt(k);
            if(this.isVisible(tile)) {
               short x = tile[1];
               short y = tile[2];
               this.spriteData[index++] = (short)(group + 100);
               this.spriteData[index++] = (short)k;
               this.spriteData[index++] = (short)(y + levelHeight * (group - 2));
               this.spriteData[index++] = x;
            }
         }
      }

      int entityStart = index;
      int entityCount = EntityList.entities.size();

      for(int k = 0; k < entityCount; ++k) {
         Drawable entity = (Drawable)EntityList.entities.elementAt(k);
         // transform fills and returns the scratch rect with the entity's bounds, which are tested
         // against the camera in world pixels.
         this.rect = entity.transform(this.rect);
         if(Geometry.rectsIntersect(this.rect[0], this.rect[1], this.rect[2], this.rect[3], cameraX, cameraY, screenWidth, screenHeight)) {
            this.spriteData[index++] = 0;
            this.spriteData[index++] = (short)k;
            this.spriteData[index++] = (short)(entity.getHeight() + levelHeight * (entity.getDepth() - 2));
            this.spriteData[index++] = (short)entity.getWidth();
         }
      }

      int middleCount = this.map.level.tileGroups[2].size();

      for(int k = 0; k < middleCount; ++k) {
         short[] tile = (short[])this.map.level.tileGroups[2].elementAt(k);
         if(this.isVisible(tile)) {
            short x = tile[1];
            short y = tile[2];
            this.spriteData[index++] = 102;
            this.spriteData[index++] = (short)k;
            this.spriteData[index++] = (short)(y + 0);
            this.spriteData[index++] = x;
         }
      }

      this.spriteCount = index;
      // Offsets and counts are in entries; the shift applies to the difference, so this is
      // (spriteCount - entityStart) / 4.
      sortSprites(this.spriteData, entityStart >> 2, this.spriteCount - entityStart >> 2);

      for(int group = 3; group < 5; ++group) {
         int size = this.map.level.tileGroups[group].size();

         for(int k = 0; k < size; ++k) {
            short[] tile = (short[])this.map.level.tileGroups[group].elementAt(k);
            if(this.isVisible(tile)) {
               short x = tile[1];
               short y = tile[2];
               this.spriteData[index++] = (short)(group + 100);
               this.spriteData[index++] = (short)k;
               this.spriteData[index++] = (short)(y + levelHeight * (group - 2));
               this.spriteData[index++] = x;
            }
         }
      }

      int upperStart = index;
      int upperCount = this.map.level.tileGroups[5].size();

      for(int k = 0; k < upperCount; ++k) {
         short[] tile = (short[])this.map.level.tileGroups[5].elementAt(k);
         if(this.isVisible(tile)) {
            short x = tile[1];
            short y = tile[2];
            this.spriteData[index++] = 105;
            this.spriteData[index++] = (short)k;
            this.spriteData[index++] = (short)(y + levelHeight * 3);
            this.spriteData[index++] = x;
         }
      }

      this.spriteCount = index;
      sortSprites(this.spriteData, upperStart >> 2, this.spriteCount - upperStart >> 2);
      if(groupCount > 6) {
         int topCount = this.map.level.tileGroups[6].size();

         for(int k = 0; k < topCount; ++k) {
            short[] tile = (short[])this.map.level.tileGroups[6].elementAt(k);
            if(this.isVisible(tile)) {
               short x = tile[1];
               short y = tile[2];
               this.spriteData[index++] = 106;
               this.spriteData[index++] = (short)k;
               this.spriteData[index++] = (short)(y + (levelHeight << 2));
               this.spriteData[index++] = x;
            }
         }
      }

   }

   /**
    * Draws each sprite through drawSprite with the same redraw flag and a shared bounds array.
    */
   protected final void drawSpriteList(int redraw, short[][] sprites, int[] bounds, Graphics graphics, int offsetX, int offsetY) {
      for(int i = 0; i < sprites.length; ++i) {
         this.drawSprite(redraw, 0, sprites[i], bounds, graphics, offsetX, offsetY);
      }

   }

   /**
    * Tests a tile against the camera rectangle in world pixels. A tile whose first value is -1 is
    * a composite: its fourth value indexes level.animations, whose parts are {frame, x, y}, and it
    * is visible as soon as one part overlaps.
    */
   protected final boolean isVisible(short[] tile) {
      if(tile[0] == -1) {
         short[][] parts = (short[][])this.map.level.animations.elementAt(tile[3]);
         boolean visible = false;

         for(int i = 0; i < parts.length; ++i) {
            this.rect = TileMap.tileSets[0].getBoundsInto(this.rect, parts[i][0]);
            this.rect[0] += parts[i][1];
            this.rect[1] += parts[i][2];
            visible = Geometry.rectsIntersect(this.rect[0], this.rect[1], this.rect[2], this.rect[3], cameraX, cameraY, screenWidth, screenHeight);
            if(visible) {
               break;
            }
         }

         return visible;
      } else {
         int[] bounds = TileMap.tileSets[0].computeBounds(tile[0]);
         return Geometry.rectsIntersect(bounds[0] + tile[1], bounds[1] + tile[2], bounds[2], bounds[3], cameraX, cameraY, screenWidth, screenHeight);
      }
   }

   /**
    * Shell-sorts count four-short entries starting at entry offset, ascending by the key in slot 2
    * and, for equal keys, by x in slot 3. The first gap is the first one from index 7 upwards that
    * exceeds count / 9, capped at index 17; gaps larger than count just skip the inner loop. With
    * 90 entries, count / 9 is 10, so the gaps start at 701 and only those from 57 down move
    * anything.
    */
   protected static void sortSprites(short[] data, int offset, int count) {
      short[] entry = new short[4];
      int gapIndex;

      for(gapIndex = 7; gapIndex < 17 && shellGaps[gapIndex] <= count / 9; ++gapIndex) {
      }

      // shell sort of four-short entries by key, then by x
      for(; gapIndex >= 0; --gapIndex) {
         int gap = shellGaps[gapIndex];

         // Insertion sort with stride gap: the entry is copied aside, larger entries shift up by
         // gap, and the entry is written into the hole.
         for(int i = gap; i < count; ++i) {
            System.arraycopy(data, i + offset << 2, entry, 0, 4);

            int j;
            for(j = i - gap; j >= 0 && (data[(j + offset << 2) + 2] - entry[2] == 0 ? data[(j + offset << 2) + 3] - entry[3] : data[(j + offset << 2) + 2] - entry[2]) > 0; j -= gap) {
               System.arraycopy(data, j + offset << 2, data, j + gap + offset << 2, 4);
            }

            System.arraycopy(entry, 0, data, j + gap + offset << 2, 4);
         }
      }

   }

   /**
    * A frame is static when culling is off, or when its tile set width is at most 1 in a buffered
    * map; it is then treated as background and repainted only when redraw is nonzero, clipped to
    * each dirty rectangle it overlaps. Other frames record a dirty rectangle and are drawn,
    * advancing their frame. bounds is overwritten.
    */
   protected final void drawSprite(int redraw, int variant, short[] sprite, int[] bounds, Graphics graphics, int offsetX, int offsetY) {
      short frameId = sprite[0];
      int[] area = TileMap.tileSets[0].getBoundsInto(bounds, frameId);
      area[0] += sprite[1];
      area[1] += sprite[2];
      boolean isStatic = !(cullEnabled && (TileMap.tileSets[0].getWidth(frameId) > 1 || !this.map.needsBuffer));
      if(isStatic) {
         if(redraw != 0) {
            // redraw only inside the dirty rectangles it touches
            area[0] -= offsetX;
            area[1] -= offsetY;
            int rectCount = this.dirtyRects.size();
            this.hitList.removeAllElements();

            for(int i = 0; i < rectCount; ++i) {
               int[] dirtyRect = (int[])this.dirtyRects.elementAt(i);
               if(Geometry.rectsIntersect(area, dirtyRect)) {
                  this.hitList.addElement(dirtyRect);
               }
            }

            Vector hits = this.hitList.size() == 0 ? null : this.hitList;
            if(hits != null) {
               int last = hits.size() - 1;

               for(int i = 0; i <= last; ++i) {
                  int[] clip = (int[])hits.elementAt(i);
                  // Dirty rectangles are trimmed in place so they do not extend below the view
                  // height.
                  if(clip[1] + clip[3] > viewHeight) {
                     clip[3] = viewHeight - clip[1];
                  }

                  graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                  drawFrame(graphics, offsetX, offsetY, sprite, false);
               }

               graphics.setClip(0, 0, viewWidth, viewHeight);
            }
         }
      } else {
         this.addDirtyRect(area, offsetX, offsetY);
         drawFrame(graphics, offsetX, offsetY, sprite, true);
      }
   }

   /**
    * Moves a world rectangle into screen space and pads it by 8 pixels on every side, modifying
    * area. It is merged into the first stored rectangle it overlaps; otherwise a copy is stored,
    * because callers reuse the area array. Bounds (100, 50, 16, 16) at offset (40, 10) become (52,
    * 32, 32, 32).
    */
   protected final void addDirtyRect(int[] area, int offsetX, int offsetY) {
      area[0] -= offsetX + 8;
      area[1] -= offsetY + 8;
      area[2] += 16;
      area[3] += 16;
      int rectCount = this.dirtyRects.size();

      for(int i = 0; i < rectCount; ++i) {
         int[] existing = (int[])this.dirtyRects.elementAt(i);
         if(Geometry.rectsIntersect(existing, area)) {
            Geometry.unionRect(existing, area);
            return;
         }
      }

      int[] copy = new int[4];
      System.arraycopy(area, 0, copy, 0, 4);
      this.dirtyRects.addElement(copy);
   }

   /**
    * Marks a region of the map solid from a panel's data: bytes 0 and 1 are signed cell offsets
    * from the panel's cell, and bytes 2 and 3 are unsigned sizes. The cell comes from getWidth and
    * getHeight divided by halfTileWidth and halfTileHeight.
    */
   public final void applyUpdate(Panel panel) {
      byte[] data = panel.getData();
      int col = panel.getWidth() / this.map.halfTileWidth;
      int row = panel.getHeight() / this.map.halfTileHeight;
      this.map.markSolid(col + data[0], row + data[1], data[2] & 255, data[3] & 255);
      this.dirty = true;
   }

   /**
    * When dirty, reloads collision from the map and reapplies every entity's panel data. Each
    * entity is cast to Panel, so the list must hold only panels when this runs.
    */
   public final void applyPendingUpdates() {
      if(this.dirty) {
         this.dirty = false;
         this.map.loadCollision();

         for(int i = 0; i < EntityList.entities.size(); ++i) {
            Panel panel = (Panel)EntityList.entities.elementAt(i);
            if(panel.getData() != null) {
               this.applyUpdate(panel);
            }
         }
      }

   }

   /**
    * Paints the sprite's current frame (slot 3) at its position minus the offset. With advance
    * set, it stores the next frame back into the sprite, wrapping to 0 at the tile set width.
    */
   private static void drawFrame(Graphics graphics, int offsetX, int offsetY, short[] sprite, boolean advance) {
      short frameId = sprite[0];
      int x = sprite[1] - offsetX;
      int y = sprite[2] - offsetY;
      int frame = sprite[3];
      TileMap.tileSets[0].paintPartAt(graphics, frameId, frame, x, y);
      if(advance) {
         ++frame;
         if(frame >= TileMap.tileSets[0].getWidth(frameId)) {
            frame = 0;
         }

         sprite[3] = (short)frame;
      }

   }

   /**
    * Adds one tile to a list of rectangles {bufferX, bufferY, w, h, worldX, worldY, w, h}. A tile
    * that overlaps any stored rectangle is skipped. Otherwise the first rectangle whose right edge
    * meets x with its top at or above y is widened by one tile, or one whose bottom edge meets y
    * with its left at or left of x is made taller, with both copies of the size changing together.
    * Failing both, a new one-tile rectangle is added.
    */
   private void addRect(Vector rects, int x, int y, int col, int row) {
      boolean covered = false;
      int rectCount = rects.size();

      for(int i = 0; i < rectCount; ++i) {
         int[] existing = (int[])rects.elementAt(i);
         if(Geometry.rectsIntersect(existing[0], existing[1], existing[2], existing[3], x, y, this.map.tileWidth, this.map.tileHeight)) {
            covered = true;
            break;
         }
      }

      if(covered) {
         return;
      }

      boolean merged = false;

      for(int i = 0; i < rectCount; ++i) {
         int[] existing = (int[])rects.elementAt(i);
         if(existing[0] + existing[2] == x && existing[1] <= y) {
            existing[2] += this.map.tileWidth;
            existing[6] += this.map.tileWidth;
            merged = true;
         } else if(existing[1] + existing[3] == y && existing[0] <= x) {
            existing[3] += this.map.tileHeight;
            existing[7] += this.map.tileHeight;
            merged = true;
         }

         if(merged) {
            break;
         }
      }

      if(!merged) {
         rects.addElement(new int[]{x, y, this.map.tileWidth, this.map.tileHeight, col * this.map.tileWidth, row * this.map.tileHeight, this.map.tileWidth, this.map.tileHeight});
      }

   }

   /**
    * Redraws the inclusive tile range into the buffer at wrapped positions, then repaints static
    * tile-group frames over each merged rectangle. Rows outside the map are skipped, and so is
    * everything while the map is loading.
    */
   private void redrawRegion(int minCol, int minRow, int maxCol, int maxRow) {
      Vector rects = new Vector();

      for(int row = minRow; row <= maxRow; ++row) {
         if(row >= 0 && row < this.map.rows && !this.map.loading) {
            int[] tileRow = this.map.tiles[row];
            // Buffer positions wrap by screenRows and screenCols, matching the modulo offsets
            // drawMap uses to show the buffer.
            int y = row % this.map.screenRows * this.map.tileHeight;

            for(int col = minCol; col <= maxCol; ++col) {
               if(col >= 0 && col < this.map.cols) {
                  int x = col % this.map.screenCols * this.map.tileWidth;
                  this.drawTile(this.map.bufferGraphics, x, y, col, tileRow);
                  this.addRect(rects, x, y, col, row);
               }
            }
         }
      }

      for(int i = 0; i < rects.size(); ++i) {
         int[] region = (int[])rects.elementAt(i);

         for(int group = 0; group < GameConfig.layerCount; ++group) {
            // region[0] - region[4] is the shift from world to buffer pixels, so tiles positioned
            // in the world land in the right place in the buffer.
            this.drawVisible(this.map.bufferGraphics, this.map.level.tileGroups[group], region[4], region[5], region[6], region[7], region[0] - region[4], region[1] - region[5]);
         }
      }

   }

   /**
    * Paints the static frames of a tile group that overlap a world rectangle, clipped to the same
    * rectangle in buffer space. Drawable entries are skipped, and frames wider than 1 are left to
    * drawSprite unless culling is off. Frame 0 is always the one painted. The clip is then
    * restored to the full buffer, or to the view when the map needs no buffer.
    */
   private void drawVisible(Graphics graphics, Vector tiles, int x, int y, int width, int height, int shiftX, int shiftY) {
      graphics.setClip(x + shiftX, y + shiftY, width, height);
      int[] bounds = new int[4];

      for(int i = 0; i < tiles.size(); ++i) {
         if(!(tiles.elementAt(i) instanceof Drawable)) {
            short[] tile = (short[])tiles.elementAt(i);
            short frameId = tile[0];
            if(frameId == -1) {
               short[][] parts = (short[][])this.map.level.animations.elementAt(tile[3]);

               for(int k = 0; k < parts.length; ++k) {
                  short partId = parts[k][0];
                  if(TileMap.tileSets[0].getWidth(partId) <= 1 || !cullEnabled) {
                     bounds = TileMap.tileSets[0].getBoundsInto(bounds, partId);
                     bounds[0] += parts[k][1];
                     bounds[1] += parts[k][2];
                     if(Geometry.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height)) {
                        TileMap.tileSets[0].paintPartAt(graphics, partId, 0, parts[k][1] + shiftX, parts[k][2] + shiftY);
                     }
                  }
               }
            } else if(TileMap.tileSets[0].getWidth(frameId) <= 1 || !cullEnabled) {
               bounds = TileMap.tileSets[0].getBoundsInto(bounds, frameId);
               bounds[0] += tile[1];
               bounds[1] += tile[2];
               if(Geometry.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height)) {
                  TileMap.tileSets[0].paintPartAt(graphics, frameId, 0, tile[1] + shiftX, tile[2] + shiftY);
               }
            }
         }
      }

      if(this.map.needsBuffer) {
         graphics.setClip(0, 0, this.map.bufferWidth, this.map.bufferHeight);
      } else {
         graphics.setClip(0, 0, viewWidth, viewHeight);
      }

   }

   /**
    * A cell's first tile must be present for the second to be read, and the second for the third.
    */
   private void drawTile(Graphics graphics, int x, int y, int col, Object tileRow) {
      if(!this.map.loading) {
         // each cell packs up to three layered tiles: layer, tile index and transform
         final int cell;
         // Bits 22 to 31 hold the first tile: layer in bits 29 to 31, index in 22 to 26 and the
         // transform field in 27 and 28. Bits 11 to 21 hold the second, with layer in 18 to 21,
         // index in 11 to 15 and transform in 16 and 17. Bits 0 to 10 hold the third, with layer
         // in 7 to 10, index in 0 to 4 and transform in 5 and 6. The index passed on is the field
         // minus 1.
         if(((cell = ((int[])tileRow)[col]) & -4194304) != 0) {
            this.map.layers[cell >> 29 & 7].draw(graphics, (cell >> 22 & 31) - 1, x, y, cell >> 27 & 3);
            if((cell & 4192256) != 0) {
               this.map.layers[cell >> 18 & 15].draw(graphics, (cell >> 11 & 31) - 1, x, y, cell >> 16 & 3);
               if((cell & 2047) != 0) {
                  this.map.layers[cell >> 7 & 15].draw(graphics, (cell & 31) - 1, x, y, cell >> 5 & 3);
               }
            }
         }

      }
   }

   /**
    * The line is sampled at each step along the longer axis from the start up to, not including,
    * the end. Truncating integer division. (0,0)→(4,2) checks y 0, 0, 1, 1.
    */
   private boolean isPathClear(int startX, int startY, int endX, int endY, byte mask) {
      int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
      int y = endY - startY;
      int x = endX - startX;

      for(int step = 0; step < steps; ++step) {
         int currentX = x * step / steps + startX;
         int currentY = y * step / steps + startY;
         // A cell is passable when its flags share a bit with mask, as in findPath; equal points
         // give zero steps, so the method returns true.
         if((this.map.flags[currentY][currentX] & mask) == 0) {
            return false;
         }
      }

      return true;
   }
}
