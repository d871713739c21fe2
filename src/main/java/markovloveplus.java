/*
 * A Processing sketch that builds a poem from word-pair chains loaded from words2004.txt, each
 * pair mapped to a weighted list of following words. The right half of the window shows the
 * successors of the current pair as stacked boxes sized by weight. Releasing the mouse over a box
 * appends that word to the poem text and makes it the newest half of the pair. The word then flies
 * from the click point to its place in the display text. The display copy of the text catches up
 * only when the flight ends.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

// s saves, c clears, r turns on (slightly creepy) robot mode
public class markovloveplus extends PApplet {

	/**
	 * Keys are "first\tsecond" word pairs and values are their pile of successors; it is filled
	 * once in setup.
	 */
	HashMap bigmap = new HashMap();
	String buffer = "";

	String a;
	String b;

	Pos posA = new Pos(10,250);
	Pos posB;
	float lineHeight = 24;

	String currentLine;
	String currentLineDisplay;

	ArrayList oldLines;
	ArrayList oldLinesDisplay;

	HashSet<PosMover> movers;

	pile p;

	boolean robot = false;

	public void setup() {

		size(500,500);
		frameRate(60);
		textFont(loadFont("ARBERKLEY-24.vlw") );

		String[] ss = loadStrings("words2004.txt");
		for (int i = 0; i < ss.length; i++) {
			String[] parts = ss[i].split("\t");
			// Each line holds two words, a distinct-successor count, a total, then word/count
			// pairs.
			bigmap.put(parts[0]+"\t"+parts[1], new pile(parts));
		}

		// A random input line supplies the opening pair.
		String[] parts = ss[PApplet.parseInt(random(ss.length))].split("\t");
		a = parts[0];
		b = parts[1];

		posB = new Pos(posA.x+textWidth(a + " "), posA.y);

		// startAgain must run after a and b are set, because they become the poem's first words;
		// doFirst sets p, which draw needs.
		startAgain();
		doFirst();
	}


	public void doFirst() {
		String key = a + "\t" +b;
		p = ((pile)bigmap.get(key));
		p.showme();
	}

	public void doNext(String nxt) {
		// Slides the pair window, so "the cat" plus "sat" becomes "cat sat".
		a = b;
		b = nxt;
		String key = a + "\t" +b;

		p = ((pile)bigmap.get(key));
		p.showme();
	}


	String saveMsg = "";
	int saveMsgBright = 0;
	/**
	 * Writes the finished lines plus the current line to a file named with the millisecond time.
	 * The red message then fades by 2 per frame.
	 */
	public void savePoem() {
		String filename = "poem"+ new Date().getTime() + ".txt";
		String[] poem;
		poem =  new String[oldLines.size()+1];
		for (int i = 0; i < poem.length-1; i++) {
			poem[i] = (String)oldLines.get(i);
		}
		poem[poem.length-1] = currentLine;

		saveStrings(filename, poem);
		saveMsgBright = 255;
		saveMsg = "SAVED " + filename;

	}

	public void startAgain() {
		currentLine = a + " " + b;
		currentLineDisplay = currentLine;
		oldLines = new ArrayList();
		oldLinesDisplay = new ArrayList();
		movers = new HashSet();
	}

	public void keyPressed() {
		if (key=='s' || key=='S') {
			savePoem();
			startAgain();
		}

		if (key=='c' || key=='C') {
			startAgain();
		}

		if (key=='r' || key=='R') {
			robot= true;
		}
	}

	public void draw() {
		background(200);
		fill(0);
		// Only as many rows as the display list holds are drawn, so a wrapped line appears only
		// after its flying word lands.
		for (int i = 0; i < oldLinesDisplay.size(); i++) {
			text((String)oldLines.get(i), 0, (i+1)*lineHeight);
		}

		float ypos = (oldLinesDisplay.size()+1)*lineHeight;
		text(currentLineDisplay, 0, ypos);

		p.draw();

		// An iterator is used so movers can be removed during the loop; a landed mover joins the
		// display text instead of being drawn.
		Iterator<PosMover> itr = movers.iterator();
		while (itr.hasNext()) {
			PosMover mm = itr.next();

			if (mm.move()) {
				addInWord(mm.word, currentLineDisplay, oldLinesDisplay, true);
				itr.remove();
			} else {
				mm.draw();
			}
		}

		if (robot == true) {
			// With a height of 500 and lineHeight 24, robot mode stops once there are 19 old
			// lines.
			if ((oldLines.size()+2)*lineHeight>=height) {
				robot = false;
			}

			// Five frames before each simulated release, the mouse is placed inside the box column
			// at a random height.
			if (frameCount%10==5) {
				mouseX = 300;
				mouseY = PApplet.parseInt(random(height));
			}
			if (frameCount%10==0) {
				mouseReleased();
			}
		}

		if (saveMsgBright>0) {
			saveMsgBright-=2;
			fill(saveMsgBright, 0, 0);
			text(saveMsg, 100, 200);
		}

	}

	// returns the end pos of the word
	public Pos addInWord(String word, String line, ArrayList oldLines, boolean ismover) {
		// Wraps when the line plus word is wider than 250 pixels: the line goes into the given
		// list and the word starts a new line at x 0. It returns where the word will sit.
		float nxtX;
		float nxtY;

		if ( textWidth(line + " " + word) > 250 ) {
			nxtX = 0;
			// With 3 old lines, the pushed line takes row 4 and the word lands on row 5, at y 120.
			nxtY = (this.oldLines.size()+2)*lineHeight;
			oldLines.add( line );
			if (ismover) { currentLineDisplay = word; }
			else { currentLine = word; }
		} else {
			nxtX = textWidth( line + " " );
			nxtY = (oldLines.size()+1)*lineHeight;
			if (ismover) { currentLineDisplay = currentLineDisplay + " " + word; }
			else { currentLine = currentLine + " " + word; }
		}

		return new Pos(nxtX, nxtY);
	}


	public void mouseReleased() {
		if (mouseX>250) {
			String nxt = p.click();

			// The real text changes now; the display text changes 20 frames later, when the mover
			// lands.
			Pos endPos = addInWord(nxt, currentLine, oldLines, false);
			movers.add( new PosMover(nxt, new Pos(mouseX, mouseY), endPos) );
			doNext(nxt);
		}
	}

	public static void main(String[] args) { PApplet.main(new String[] { "--bgcolor=#D4D0C8", "markovloveplus" }); }


	class pile {
		String a;
		String b;
		int uniqs;
		int tot;
		int upto;

		ArrayList valWords = new ArrayList();

		/**
		 * upto accumulates counts, so counts 3 and 1 give vals 3 and 4 and upto 4.
		 */
		pile(String[] parts) {
			a = parts[0];
			b = parts[1];
			uniqs = Integer.parseInt(parts[2]);      // num of uniq words in list
			tot = Integer.parseInt(parts[3]);        // max val? redundant.
			upto = 0;
			for (int i = 0; i < uniqs; i++) {
				String valword = parts[4+i*2];
				int val = Integer.parseInt(parts[5+i*2]);
				upto += val;
				valWords.add( new valAndWord( upto, valword, val ) );
			}

			float curtop = 0;
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord)valWords.get(i);
				// 500 is the allocated height for this
				float boxheight = vw.amount*500/upto;
				// With counts 3 and 1, boxes are 375 and 125 high.
				vw.boxtop = curtop;
				vw.boxheight = boxheight;
				curtop += boxheight;
			}
		}

		public void showme() {

		}

		public void draw() {
			int hilightIndex = -1;
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord)valWords.get(i);
				fill(255);
				if ( mouseX > 250 && mouseY>=vw.boxtop && mouseY<vw.boxtop+vw.boxheight ) {
					hilightIndex = i;
				}
				rect( 250, vw.boxtop, 250, vw.boxheight );
				fill(0);
				text(vw.word, 260, vw.boxtop+vw.boxheight/2+12);
			}

			// The hovered box is redrawn in pink, at least 24 high, with its top clamped at 476 so
			// the label stays on screen.
			if (hilightIndex != -1) {
				valAndWord vw = (valAndWord)valWords.get(hilightIndex);
				fill(255,200,200);
				float height = max(24, vw.boxheight);
				float boxtop_altered = min(vw.boxtop, 476);
				rect( 250, boxtop_altered, 250, height );
				fill(200,0,0);
				text(vw.word, 260, boxtop_altered+height/2+12);
			}
		}

		/**
		 * Returns the word whose box holds the mouse, or "" if none does.
		 */
		public String click() {
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord)valWords.get(i);
				if ( mouseX > 250 && mouseY>=vw.boxtop && mouseY<vw.boxtop+vw.boxheight ) {
					return vw.word;
				}
			}
			return "";
		}

		public String pickWord() {
			// Picks 1..upto and returns the first word whose cumulative val reaches it: with vals
			// 3 and 4, picks 1 to 3 give the first word.
			int pick = PApplet.parseInt(random(upto))+1;

			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord)valWords.get(i);
				if (vw.val >= pick) {
					return vw.word;
				}
			}
			return "!!!!";
		}


	}


	/**
	 * val is the running total, amount is the word's own count, and the box fields are set by
	 * pile.
	 */
	class valAndWord {
		int val;
		String word;
		float amount;

		float boxtop;
		float boxheight;

		valAndWord(int val_, String word_, float amount_) {
			val = val_;
			word = word_;
			amount = amount_;
		}
	}


	class Pos {
		float x;
		float y;

		Pos(float x_, float y_) {
			x = x_;
			y = y_;
		}
	}


	class PosMover {
		Pos startPos;
		Pos endPos;
		int TOTALSTEPS = 20;
		int currentStep = 0;

		String word;

		PosMover(String inword, Pos instartPos, Pos inendPos) {
			startPos = instartPos;
			endPos = inendPos;
			word = inword;
		}


		public boolean move() {
			currentStep++;
			// Returns true on the twentieth call.
			if (currentStep>=TOTALSTEPS) {
				return true;
			}
			return false;
		}

		public void draw() {
			// Linear blend: at step 10 the word is midway between its start and end points.
			text(word, ( endPos.x*currentStep/TOTALSTEPS + startPos.x*(TOTALSTEPS-currentStep)/TOTALSTEPS ), ( endPos.y*currentStep/TOTALSTEPS + startPos.y*(TOTALSTEPS-currentStep)/TOTALSTEPS ) );
		}
	}
}
