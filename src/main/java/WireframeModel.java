/*
 * Animates and draws a nine-vertex wireframe shape as filled triangles and lines. reset copies the
 * rest pose into the working vertex arrays, which must happen before the first draw. update then
 * moves vertices 3, 4 and 6 toward an angle taken from the camera angle minus phaseBase. draw
 * rotates all vertices into the proj arrays, then renders the front and back parts from them in
 * depth order. Angles are 24-bit turns whose top 10 bits index RaceGame.sineTable.
 */
import javax.microedition.lcdui.Graphics;

public final class WireframeModel {
   public int angleOffset = 0;
   public int scaleX = 0xa0000;
   public int scaleY = 0xa0000;
   public int phaseBase = 0xc00000;
   public int originOffset = 0;
   public int targetPhase;
   public int phase;
   public int phase2;
   public int phase2Accum;
   public int rollOffset = 0;
   /**
    * Rest pose, as parallel per-vertex arrays that feed the three coordinate inputs of
    * projectVertices.
    */
   public static final int[] baseAngles = {
      0, 0, 0, 0x0, 0x0, 0x0, 0x14, 0, 0
   };
   public static final int[] baseOffsets = {
      0x1e, 0x1e, 0x1c, 0xffffffb5, 0xffffffd8, 0x6e, 0xa, 0x20, 0x1c
   };
   public static final int[] baseDepths = {
      0xfffffffd, 0x129, 0x11, 0x11, 0xf0, 0xc, 0x7, 0xed, 0x115
   };
   public int[] vertexAngles = new int[baseAngles.length];
   public int[] vertexOffsets = new int[baseOffsets.length];
   public int[] vertexDepths = new int[baseDepths.length];
   public int[] projX = new int[vertexDepths.length];
   public int[] projZ = new int[vertexDepths.length];
   public int[] projY = new int[vertexDepths.length];
   /**
    * Index 0 colors the main front faces, 1 the back triangle, 2 the outlines and dark faces, and
    * 3 the accent stripes; draw uses darkPalette when night is set.
    */
   public static final int[] lightPalette = {
      0xe0e0e0, 0xd0d0d0, 0x404040, 0xff7244
   };
   public static final int[] darkPalette = {
      0xb0b0c0, 0xa0a0b0, 0x606060, 0xdf7264
   };

   public final void reset() {
      System.arraycopy(baseAngles, 0, vertexAngles, 0, baseAngles.length);
      System.arraycopy(baseOffsets, 0, vertexOffsets, 0, baseOffsets.length);
      System.arraycopy(baseDepths, 0, vertexDepths, 0, baseDepths.length);
   }

   public final void draw(Graphics g, int screenX, int screenY, int rollAngle, int pitchAngle, boolean night) {
      int[] colors = night ? darkPalette : lightPalette;
      // Shifting right by 14 leaves a 10-bit table index, so a full turn of 0x1000000 spans all
      // 1024 entries.
      int dip = -RaceGame.sineTable[pitchAngle >> 14 & 1023] * 3000;
      // The bob term indexes the table with the low ten bits of elapsedTime, so it repeats every
      // 1024 time units. Together with the dip and angleOffset, it forms the first rotation angle.
      this.projectVertices(vertexAngles, vertexOffsets, vertexDepths, projX, projZ, projY, angleOffset + dip + RaceGame.sineTable[(int) (RaceGame.elapsedTime & 1023L)] * 300, pitchAngle);
      g.translate(screenX, screenY);
      int edx = projX[5] - projX[6];
      int edz = projZ[5] - projZ[6];
      // This is the slope of the projected edge from vertex 6 to vertex 5. A zero run leaves it at
      // Integer.MAX_VALUE.
      int slope = 0x7fffffff;
      if (edx != 0) {
         slope = edz / edx;
      }

      // Draw whichever part lies further back first.
      long extrapZ = projZ[5] + (long) slope * (projX[2] - projX[5]);
      // The edge is extended to vertex 2's x to give a depth there. The long product keeps a huge
      // slope from overflowing int.
      if (extrapZ < projZ[2]) {
         this.drawFront(g, rollAngle, colors);
         this.drawBack(g, rollAngle, colors);
      } else {
         this.drawBack(g, rollAngle, colors);
         this.drawFront(g, rollAngle, colors);
      }

      g.translate(-screenX, -screenY);
   }

   private void drawFront(Graphics g, int tilt, int[] colors) {
      // With z = -120 the divisor is 256, and with z = 8 it is 264. x and y are scaled by tilt
      // over the divisor and shifted down by 8, and y is negated so that model up is screen up.
      int divisor = 256 + (projZ[0] + 120) / 16;
      int x0 = (projX[0] * tilt) / divisor >> 8;
      int y0 = -((projY[0] * tilt) / divisor >> 8);
      divisor = 256 + (projZ[1] + 120) / 16;
      int x1 = (projX[1] * tilt) / divisor >> 8;
      int y1 = -((projY[1] * tilt) / divisor >> 8);
      g.setColor(colors[2]);
      g.drawLine(x0, y0, x1, y1);
      // Each outline is drawn twice, one pixel apart, to make it two pixels thick.
      g.drawLine(x0 - 1, y0, x1 - 1, y1);
      divisor = 256 + (projZ[2] + 120) / 16;
      x0 = (projX[2] * tilt) / divisor >> 8;
      y0 = -((projY[2] * tilt) / divisor >> 8);
      divisor = 256 + (projZ[3] + 120) / 16;
      x1 = (projX[3] * tilt) / divisor >> 8;
      y1 = -((projY[3] * tilt) / divisor >> 8);
      int divisor8 = 256 + (projZ[8] + 120) / 16;
      int x8 = (projX[8] * tilt) / divisor8 >> 8;
      int y8 = -((projY[8] * tilt) / divisor8 >> 8);
      int divisor4 = 256 + (projZ[4] + 120) / 16;
      int x4 = (projX[4] * tilt) / divisor4 >> 8;
      int y4 = -((projY[4] * tilt) / divisor4 >> 8);
      // A factor of 80/256 places mx0 about 31% of the way from vertex 0 to vertex 8. The h points
      // lie further along, for a second stripe.
      int mx0 = x0 + ((x8 - x0) * 80 >> 8);
      int my0 = y0 + ((y8 - y0) * 80 >> 8);
      int mx1 = x1 + ((x4 - x1) * 90 >> 8);
      int my1 = y1 + ((y4 - y1) * 90 >> 8);
      int hx0 = x0 + ((x8 - x0) * 120 >> 8);
      int hy0 = y0 + ((y8 - y0) * 120 >> 8);
      int hx1 = x1 + ((x4 - x1) * 140 >> 8);
      int hy1 = y1 + ((y4 - y1) * 140 >> 8);
      g.setColor(colors[0]);
      // The faces are filled first, so the stripes and outline are drawn over them.
      MusicCanvas.fillTriangle(g, mx0, my0, mx1, my1, x4, y4);
      MusicCanvas.fillTriangle(g, x4, y4, mx0, my0, x8, y8);
      g.setColor(colors[2]);
      MusicCanvas.fillTriangle(g, x0, y0, x1, y1, mx0, my0);
      MusicCanvas.fillTriangle(g, mx1, my1, x1, y1, mx0, my0);
      g.setColor(colors[3]);
      g.drawLine(mx0, my0, mx1, my1);
      g.drawLine(hx0, hy0, hx1, hy1);
      g.setColor(colors[2]);
      g.drawLine(x0, y0, x1, y1);
      g.drawLine(x0, y0 + 1, x1, y1 + 1);
   }

   private void drawBack(Graphics g, int tilt, int[] colors) {
      int divisor = 256 + (projZ[5] + 120) / 16;
      int x0 = (projX[5] * tilt) / divisor >> 8;
      int y0 = -((projY[5] * tilt) / divisor >> 8);
      divisor = 256 + (projZ[7] + 120) / 16;
      int x1 = (projX[7] * tilt) / divisor >> 8;
      int y1 = -((projY[7] * tilt) / divisor >> 8);
      divisor = 256 + (projZ[6] + 120) / 16;
      int x2 = (projX[6] * tilt) / divisor >> 8;
      int y2 = -((projY[6] * tilt) / divisor >> 8);
      g.setColor(colors[1]);
      MusicCanvas.fillTriangle(g, x0, y0, x1, y1, x2, y2);
   }

   // Rotates each vertex in the x-z plane by pitch, then in the x-y plane by yaw.
   private void projectVertices(int[] src, int[] hi, int[] dst, int[] outX, int[] outZ, int[] outY, int pitch, int yaw) {
      // Cosine is read a quarter turn ahead, at index + 256, wrapped with & 1023.
      short sx = RaceGame.sineTable[pitch >> 14 & 1023];
      short cx = RaceGame.sineTable[(pitch >> 14) + 256 & 1023];
      short sy = RaceGame.sineTable[yaw >> 14 & 1023];
      short cy = RaceGame.sineTable[(yaw >> 14) + 256 & 1023];
      int count = src.length;

      for (int i = 0; i < count; ++i) {
         int sv = src[i];
         int sh = hi[i];
         int sd = dst[i];
         // Each product of table entries is shifted right by 8.
         int u = cx * sv + sx * sd >> 8;
         int v = sh;
         int w = -sx * sv + cx * sd >> 8;
         outX[i] = cy * u + -sy * v >> 8;
         outZ[i] = sy * u + cy * v >> 8;
         outY[i] = w;
      }

   }

   public final void update(long dt) {
      int playerYaw = RaceGame.cameraAngle & 0xffffff;
      int LLA = (phaseBase & 0xffffff);
      int targetYaw = playerYaw - LLA & 0xffffff;
      // The difference is wrapped into a signed half-turn. With phaseBase 0xc00000 and a camera
      // angle of 0xb00000, the masked difference 0xf00000 exceeds 0x800000 and becomes -0x100000.
      if (targetYaw > 0x800000) {
         targetYaw = -(0x1000000 - targetYaw & 0xffffff);
      }

      // Continuing the example, targetPhase is 4/10 of -0x100000, which is -419430.
      targetPhase = targetYaw * 4 / 10;
      // phase steps toward targetPhase by dt*10000 per call and is clamped so it never overshoots;
      // with dt = 16 the step is 160000.
      if (phase < targetPhase) {
         phase = (int) ((long) phase + dt * 10000L);
         if (phase > targetPhase) {
            phase = targetPhase;
         }
      } else if (phase > targetPhase) {
         phase = (int) ((long) phase - dt * 10000L);
         if (phase < targetPhase) {
            phase = targetPhase;
         }
      }

      // Vertices 3 and 4 swing around an offset of 30, using the cosine and sine of phase scaled
      // by 105 and by 70.
      vertexOffsets[3] = 30 - (RaceGame.sineTable[(phase >> 14) + 256 & 1023] * 105 >> 8);
      vertexAngles[3] = -(RaceGame.sineTable[phase >> 14 & 1023] * 105) >> 8;
      vertexOffsets[4] = 30 - (RaceGame.sineTable[(phase >> 14) + 256 & 1023] * 70 >> 8);
      vertexAngles[4] = -(RaceGame.sineTable[phase >> 14 & 1023] * 70) >> 8;
      // phase2Accum follows 4/5 of targetPhase, with the same step and clamp.
      phase2 = targetPhase * 4 / 5;
      if (phase2Accum < phase2) {
         phase2Accum = (int) ((long) phase2Accum + dt * 10000L);
         if (phase2Accum > phase2) {
            phase2Accum = phase2;
         }
      } else if (phase2Accum > phase2) {
         phase2Accum = (int) ((long) phase2Accum - dt * 10000L);
         if (phase2Accum < phase2) {
            phase2Accum = phase2;
         }
      }

      // Vertex 6 swings the same way, scaled by 90 around an offset of 104.
      vertexOffsets[6] = 104 - (RaceGame.sineTable[(phase >> 14) + 256 & 1023] * 90 >> 8);
      vertexAngles[6] = -(RaceGame.sineTable[phase >> 14 & 1023] * 90) >> 8;
   }
}
