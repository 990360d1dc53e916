public final class DraughtsSearch
{  

private static final int EMPTY = 0;
/**
 * OFF_BOARD marks every square of the unused colour, index 0 among them. It is never 0 and has
 * none of the KING, LIGHT, DARK or LIFTED bits, so emptiness and colour tests reject it. A ±7 or
 * ±9 step that wraps past a side edge always lands on such a square, e.g. 8 + 7 = 15 on the same
 * row, so no column checks are needed.
 */
private static final int OFF_BOARD = -16;
private static final int KING = 1;
private static final int LIGHT = 2;
private static final int DARK = 4;
private static final int LIFTED = 8;
private static final int SQUARERANGE = 0x3f;

private static final int DOWNLEFT = 7;
private static final int UPLEFT = -7;
private static final int UPRIGHT = -9;
private static final int DOWNRIGHT = 9;

private static final int ILLEGAL_ATTEMPT_TO_JUMP_TO_LAST_POINT = -1;
private static final int LEGAL_MOVE = 0;
private static final int CONTINUING_JUMP = 0;
private static final int COMPLETED_MOVE = 1;
private static final int ILLEGAL_BUT_JUMP_AVAILABLE = 2;
private static final int ILLEGAL_CANNOT_LIFT_TWICE = 3;
private static final int ILLEGAL_INTERVENING_SQUARE_OCCUPIED = 4;
private static final int ILLEGAL_OFF_BOARD = 5;
private static final int ILLEGAL_SQUARE_OCCUPIED = 6;
private static final int ILLEGAL_CANNOT_DOUBLE_DIAGONAL = 7;
private static final int ILLEGAL_FIRST_NOT_YOUR_PIECE = 9;
private static final int ILLEGAL_MANDATORY_MOVE = 10;
private static final int ILLEGAL_INVALID_MOVE = 11;

/**
 * Shares 5 with ILLEGAL_OFF_BOARD; the calling method tells them apart.
 */
private static final int NO_LEGAL_MOVES = 5;

private static final byte PIECE_MOVE = 1;
private static final byte ROBOT_PLAYING = 7;
private static final byte GIVE_UP = 8;

final byte[] reply = new byte[1];

/**
 * Search depth
 */
int depth;
 
int side;

/**
 * Counts ints written to moveList from moveBase, zero terminators included, not moves: a simple
 * move 10 to 17 adds 10, 17, 0, i.e. 3. generateMoves reuses it as a flag, leaving 1 when the side
 * has any move and 0 when it has none.
 */
public int jumpCount;
/**
 * Counts squares written to captureList from captureBase; each recorded path copies every capture
 * on the undo stack at that moment.
 */
public int pathCount;

int nodeCount;

int evalScore;
 
int material;

boolean inJump;

int[] bestLine = new int[12];

int alpha;
int beta;

int jumpTarget;

int[] pathStack = new int[12];
int pathTop = 0;

int[] undoStack = new int[12];
int undoTop = 0;

public boolean aborted = false;

public int[] board = new int[64];

int[] moveList = new int[512];
int moveBase;

int[] captureList = new int[512];
int captureBase = 0;

int[][] savedSquares = new int[20][20];
boolean[] savedInJump = new boolean[20];
int[] savedMaterial = new int[20];
int[] savedJumpCount = new int[20];
int[] savedPathCount = new int[20];
int[][] principalLine = new int[20][10];
int[] bestScore = new int[20];

int[] savedAlpha = new int[20];
int[] savedBeta = new int[20];

boolean isWhite = false;

GameScreen host;

public MoveSource source;

boolean collecting = false;
boolean firstMove = true;
int lastMove = 0;

int lightCount = 0;
int darkCount = 0;

private static int rngSeed = (Screen.random.nextInt() | 1) & 32767;
private static int rngMultiplier = (Screen.random.nextInt() | 5) & 32767;
int cursor = 0;

DraughtsSearch(GameScreen host)
{
	this.host = host;
}

final boolean startSearch(int[] pos, int depth, boolean isWhite, boolean lightToMove)
{
	firstMove = true;
	moveBase = 0;
	jumpCount = 0;
	pathCount = 0;
	
	this.clearBoard();
	
	if (pos == null)
		setStartPosition();
	else
		this.setBoard(pos);
		
	this.depth = depth;
	this.side = lightToMove ? LIGHT : DARK;
	this.isWhite = isWhite;
	return true;
}

// maps a playable square number (1..32) to its board index
static final int squareIndex(int i)
{
	// Rows alternate their playable columns: 1 gives 1, 4 gives 7, 5 gives 8, 9 gives 17. Index 0
	// is never produced, so 0 can terminate move paths.
	return ((i << 1) - 1) - (((i - 1) & 4) > 0 ? 1 : 0);
} 

final void setStartPosition()
{
	this.clearBoard();
	
	// Light starts on squares 1 to 12 and moves toward higher indices; dark starts on 21 to 32 and
	// moves lower.
	for (int i = 1; i <= 12; i++)
	{
		int index = squareIndex(i);
		board[index] = LIGHT;
	}
	
	for (int i = 21; i <= 32; i++)
	{
		int index = squareIndex(i);
		board[index] = DARK;
	}	
}

public final boolean matches(byte[] pos, int board[])
{
	int index = 0;
	
	for (int i = 0; i < 64; i++)
	{
		if (board[i] == OFF_BOARD)
			continue;
	
		if (pos[index++] != board[i]) 
		{
			return false;
		}
		
	}
	
	return true;
}

/**
 * Fills playable squares from 32 bytes in ascending index order; the board must already hold
 * OFF_BOARD on the others.
 */
public final void restoreBoard(byte[] pos)
{
	int index = 0;
	
	for (int i = 0; i < 64; i++)
	{
		if (this.board[i] == OFF_BOARD)
			continue;
	
		this.board[i] = pos[index++];
	}
}

final void clearBoard()
{
	for (int i = 0; i <= 63; i++)
		board[i] = OFF_BOARD;
		
	for (int i = 1; i <= 32; i++)
	{
		int index = squareIndex(i);
		board[index] = 0;
	}
}

final int checkMove(int movePos)
{
	int oppSide = side ^ (LIGHT | DARK);
	int from;
	int diff;
	boolean up;
	boolean rightway;
	int jumpedPos;
	int i;
	int deltaPos;
	
	int jumpSquare;
	
	if (this.firstMove)
 	{	
 		if ((board[movePos] & side) == 0)
 		{
 			return ILLEGAL_FIRST_NOT_YOUR_PIECE; // first not your piece
 		}
 		
 		// check for mandatory jump
 		collecting = true;
		moveBase = 0;
		pathTop = 0;
		undoTop = 0;
		
		generateMoves();
		collectJumps();

		collecting = false;
      	   
		// Paths are zero-terminated; the inner loop runs to the terminator and i++ steps past it,
		// so only each path's first square is compared.
		for (i = 0, rightway = true; rightway && i < jumpCount; i++)
		{
		 	if (moveList[i] == movePos)
		 		rightway = false;
		 		
			for (; moveList[i] != 0; i++);
		}
      	
			// no generated move starts on this square
			if (rightway)
			{
				if (inJump)
					return ILLEGAL_BUT_JUMP_AVAILABLE;				
				else
		     	return ILLEGAL_MANDATORY_MOVE;
				
			}  	

     	pathStack[pathTop++] = movePos;
     	firstMove = false;
     	lastMove = board[movePos];
     	// Lifting the piece lets later steps treat its start as empty; lastMove holds it until the
     	// move completes.
     	board[movePos] = EMPTY;
      	return LEGAL_MOVE;
	} 	
	else
	{
		from = pathStack[pathTop-1];
		
		if (from == movePos)
			return ILLEGAL_ATTEMPT_TO_JUMP_TO_LAST_POINT; // attempt to jump to previous point
		
		diff = movePos - from;
		
		// check the move is diagonal and within the board otherwise its off board   	
		if (!(diff % 9 == 0 || diff % 7 == 0))
			return ILLEGAL_OFF_BOARD; // off board 
		
		// check that the move is to an empty square
		if (board[movePos] != EMPTY)
		{
			if (board[movePos] == OFF_BOARD)
				return ILLEGAL_OFF_BOARD; // off board
			else
				return ILLEGAL_SQUARE_OCCUPIED; // square occupied
		}
		
		// get direction
		up = (movePos > from);
		
		// get the delta needed to traverse one diagonal square
		deltaPos = diff % 9 == 0 ? (up ? 9 : -9) : (up ? 7 : -7);
		
		// loop all intervening squares	
		for (jumpedPos = from + deltaPos; jumpedPos != movePos; jumpedPos += deltaPos)
		{
			if (board[jumpedPos] == OFF_BOARD)
			{
				return ILLEGAL_OFF_BOARD; // off board
			}
			// attempt to lift piece twice
			else if ((board[jumpedPos] & LIFTED) > 0)
			{
	         return ILLEGAL_CANNOT_LIFT_TWICE; // cannot lift twice
	      }
	      // attempt to make two consecutive diagonals
			else if ((board[jumpedPos] & side) > 0)
			{
	        	return ILLEGAL_CANNOT_DOUBLE_DIAGONAL; // cannot double diagonal
	      }
	      // an opponent piece must have empty squares around it
			else if ((board[jumpedPos] & oppSide) > 0 &&
	    			(board[jumpedPos - deltaPos] != EMPTY || board[jumpedPos + deltaPos] != EMPTY))
	    	{
	    		return ILLEGAL_INTERVENING_SQUARE_OCCUPIED; // intervening square occupied
	    	}
		}

		// loop all jumps available
		for (i = 0; i < jumpCount; i++)
		{
			// find the first point where jump matches current history
			for (jumpedPos = 0; jumpedPos < pathTop && moveList[i] == pathStack[jumpedPos]; i++, jumpedPos++);
			
			// if matched so far and jump exhausted then check for match
			if (jumpedPos == pathTop && moveList[i] == movePos)
			{
				// update history stack
				pathStack[pathTop++] = movePos;

				// check for king on promotion
				if ((side == LIGHT && movePos > 55) || (side == DARK && movePos < 8))
				{
					lastMove |= KING;
				}
		
				// scan up/down diagonal to landing square finding
				// single piece of opposite side and mark by setting
				// lifted mask on it
				for (jumpedPos = from + deltaPos; jumpedPos != movePos; jumpedPos += deltaPos)
				{
					if ((board[jumpedPos] & oppSide) > 0)
					{
						board[jumpedPos] |= LIFTED;
						break;
					}
				}
		
				// check if last jump in jump list
				if (moveList[i+1] == 0)
				{
					firstMove = true;
					inJump = false;
					jumpCount = 0;
		
					for (jumpSquare = 0; jumpSquare < 64; jumpSquare++)
	         	if ((board[jumpSquare] & LIFTED) > 0)
	         	{ 
	         		// Entries are (square << 4) | piece with LIFTED cleared; the piece fits 4
	         		// bits, e.g. a dark man on 19 gives 308.
	         		undoStack[undoTop++] = (jumpSquare << 4) | (board[jumpSquare] ^ LIFTED);
	         		board[jumpSquare] = EMPTY;
	         	}
	         
	         board[pathStack[pathTop-1]] = lastMove;
	         
	         if (this.source != null)
         	{
         		reply[0] = PIECE_MOVE;
         		source.send(reply);
         		reply[0] = (byte)pathTop;    
         		source.send(reply);
         		
         		byte[] msg = new byte[pathTop];
         		
         		for (int x = 0; x < pathTop; x++)
         		{
         			int v = pathStack[x];
         			
         			msg[x] = (byte)(((7 - (v >> 3)) << 3) | (7 - (v & 7)));
         		}
         		source.send(msg);
         	}
	         
	         return COMPLETED_MOVE;
				}
				return CONTINUING_JUMP;
			}
	
			// skip rest of this path in movelist
			for(; moveList[i] != 0; i++);
		}
	}

	return ILLEGAL_INVALID_MOVE;
}

/**
 * dest must hold at least undoTop ints; the stack is emptied afterwards.
 */
final int copyUndoStack(int undoStack[])
{
	System.arraycopy(this.undoStack, 0, undoStack, 0, undoTop);
	int count = undoTop;
	undoTop = 0;
	return count;
}

final void copyBoard(int dest[])
{
	System.arraycopy(this.board, 0, dest, 0, 64);	
}

final void setBoard(int board[])
{
	System.arraycopy(board, 0, this.board, 0, 64);	
}

final void copyBestLine(int dest[])
{
	System.arraycopy(bestLine, 0, dest, 0, 12);	
}

final void flipSide()
{
	this.side = LIGHT ^ DARK ^ side;
}

final void collectJumps()
{
	int i;
	int j;
	int start;
	int[] board = this.board;
	int piece;
	
	jumpCount = 0;
	pathCount = 0;
	
	for (i = 0; i < 8; i++)
	{
		j = start = (i << 3) + 1 - (i & 1);
		
		while (j < start + 8)
		{
			if (((piece = board[j]) & this.side) != 0)
			{
				// The piece is lifted while its paths are generated, so a king may cross or end on
				// its own square.
				board[j] = EMPTY;
				
				if ((piece & KING) == 0)
				{
					tryJumpsFrom(j);
				}
			 	else
			 	{
			 		tryMultiJump(j, DOWNLEFT); // down left
			 		tryMultiJump(j, UPLEFT); // up left
			 		tryMultiJump(j, UPRIGHT); // up right
			 		tryMultiJump(j, DOWNRIGHT); // down right
			 	}
			 	board[j] = piece;
			}

			j += 2;
		}
	}
}

final void evaluate()
{
	int score, i, j;
	int start;
	
	int array[] = this.board;
	
	score = this.material;
		
	// Positive scores favour dark; == LIGHT and == DARK match men only, as kings
	// carry the KING bit.
	if (lightCount + darkCount <=12)
	{

		if (array[55] == LIGHT)
		{
			score -= 10;

			if (array[62] == EMPTY)
			{
				score -= 35;
			}
		}
		if (array[53] == LIGHT)
		{
			score -= 10;
			if (array[62] == EMPTY)
			{
				score -= 35;
			}
			if (array[60] == EMPTY)
			{
				score -= 35;
			}
		}
		if (array[51] == LIGHT)
		{
			score -= 10;
			if (array[58] == EMPTY)
			{
				score -= 35;
			}
			if (array[60] == EMPTY)
			{
				score -= 35;
			}
		}
		if (array[49] == LIGHT)
		{
			score -= 10;
			if (array[58] == EMPTY)
			{
				score -= 35;
			}
			if (array[56] == EMPTY)
			{
				score -= 35;
			}
		}
		if (array[8] == DARK)
		{
			score += 10;
			if (array[1] == EMPTY)
			{
				score += 35;
			}
		}
		if (array[10] == DARK)
		{
			score += 10;
			if (array[1] == EMPTY)
			{
				score += 35;
			}
			if (array[3] == EMPTY)
			{
				score += 35;
			}
		}
		if (array[12] == DARK)
		{
			score += 10;
			if (array[5] == EMPTY)
			{
				score += 35;
			}
			if (array[3] == EMPTY)
			{
				score += 35;
			}
		}
		if (array[14] == DARK)
		{
			score += 10;
			if (array[5] == EMPTY)
			{
				score += 35;
			}
			if (array[7] == EMPTY)
			{
				score += 35;
			}
		}
		
		// A dark man on row i adds 1 << (7 - i), a light man subtracts 1 << i: dark on row 1 adds
		// 64, light on row 6 subtracts 64.
		for (i = 1; i < 7; i++) 
		{
			j = start = (i << 3) + 1 - (i & 1);
			while (j < start + 8) 
			{
				if (array[j] == DARK) 
				{
					score += 1 << 7 - i;
				}
				else if (array[j] == LIGHT) 
				{
					score -= 1 << i;
				}
				j += 2;
			}
		}	
	}
	else
	{
		if (array[1] == LIGHT)
		{
			if (array[5] == LIGHT)
			{
				score -= 9;
			}
			
			if (array[8] == DARK)
			{
				score -= 10;
			}
		}
		if (array[62] == DARK)
		{
			if (array[58] == DARK)
			{
				score += 9;
			}
			if (array[55] == LIGHT)
			{
				score += 10;
			}
		}
		if (array[3] == LIGHT)
		{
			score -= 3;
	    
			if (array[1] == 2 && array[10] == LIGHT)
			{
				score -= 5;
			}
			if (array[5] == 2 && array[12] == LIGHT)
			{
				score -= 5;
			}
		}
		if (array[60] == DARK)
		{
			score += 3;
	    	
			if (array[62] == 4 && array[53] == DARK)
			{
				score += 5;
			}
			if (array[58] == 4 && array[51] == DARK)
			{
				score += 5;
			}
		}
	}
	
	this.evalScore = score;
}

final void alphaBeta(int ply, int d)
{
	int moves, to;
	int pos;
	int row;
	int movePiece;
	int[] array = this.board;
	int savedCount;
	int captureIndex;
	int index;
	int square;
	int rowStart;
	
	this.nodeCount++;

	this.generateMoves();
	moves = this.jumpCount;

	// Check for end of game
	if (moves == 0)
	{
	   // A side with no moves loses. Adding ply makes a later loss and a nearer win score better:
	   // a loss at ply 2 is -32698, at ply 5 -32695.
	   if (this.side == DARK)
	   	this.evalScore = -(32700 - ply); // loss
	 	else
			this.evalScore = 32700 - ply; // win
			 
	   return;
	}	
	
	// Positions with a pending capture do not count toward d, so capture sequences are searched
	// past the depth limit.
	if (!this.inJump)
	{
		d++;
			 			
		if (ply > 0)
		{
			if (d > depth)
			{
				this.evaluate();
				return;
			}
			
			if (d == depth -2)
			{
				if (depth > 3)
				{
					host.tick();
				}
			}
					
		}
	}
	
	// generateMoves leaves cursor on the first piece in this side's scan order that can capture,
	// or else move; pieces scanned before it have no capture, and outside jump mode no move.
	// Example: 42 gives row 5, column 2.
	int startRow = cursor >> 3;
	int startColumn = cursor & 7;
	int firstSquare = 0;
	int rowEnd = 8;
	int rowStep = 1;
	
	if (this.side == LIGHT)
	{
		rowEnd = -1;
		rowStep = -1;
	}
	
	// Per-ply save arrays hold 20 entries, so ply must stay below 20; since captures do not
	// advance d, ply can exceed depth.
	savedInJump[ply] = inJump;
	savedMaterial[ply] = material;
	principalLine[ply][0] = 0;
	savedAlpha[ply] = alpha;
	savedBeta[ply] = beta;	
	
	int oldL = this.lightCount;
	int oldD = this.darkCount;

	if ((this.side & DARK) != 0)
		bestScore[ply] = -32767;
	else
		bestScore[ply] = 32767;

	for (row = startRow; row != rowEnd; row += rowStep)
	{
		// (row & 1) ^ 1 gives the first playable column of the row, e.g. row 2 starts at 17.
		rowStart = (row << 3) + (row & 1 ^ 1);
		
		if (row == startRow)
			firstSquare = (startRow << 3) + startColumn;
		else		
			firstSquare =  rowStart;
		
		for (pos = firstSquare; pos < rowStart + 8; pos += 2)
		{
			movePiece = array[pos];
			this.jumpCount = 0;
			this.pathCount = 0;
			
			if ((movePiece & this.side) != 0) 
			{
				// Lift piece off board
				array[pos] = 0;
				
				if ((movePiece & KING) == 0)
				{
					tryJumpsFrom(pos);
				}
			 	else
			 	{
			 		tryMultiJump(pos, DOWNLEFT); // down left
			 		tryMultiJump(pos, UPLEFT); // up left
			 		tryMultiJump(pos, UPRIGHT); // up right
			 		tryMultiJump(pos, DOWNRIGHT); // down right
			 	}
			 	
				// Restore piece to board
				array[pos] = movePiece;				
			}
			
			if (this.jumpCount != 0)
			{
		   	savedJumpCount[ply] = jumpCount;
		   	savedPathCount[ply] = pathCount;
		
					// position in the capture list of this piece's moves
					captureIndex = 0;
							
					for (index = 0; index < jumpCount; index++)
	        	 {	        			        		
	           	if (ply == 0)
	           	{
	           		// Each root candidate gets 0 to 7 extra material; material is restored from
	           		// savedMaterial after every move, so the jitter never accumulates.
	           		material += nextRandom() & 7;
	           	}
								
					// number of saved entries for captured pieces
					savedCount = 0;
					int pathStart = index;

	    		boolean promote = false;
					
	           	int from = moveList[this.moveBase + index];
	    		int mover = array[from];
							
					array[from] = EMPTY;
					index++;
		
					do
					{						
						// king if a man reaches the last row
						int next = moveList[this.moveBase + index];

						// A man is kinged on its final square if any later square of its path lies
						// on the far row: below 8 for dark, above 55 for light.
						if (!promote && (((mover & KING) == 0) && 
	     					 	((next < 8 && this.side == DARK) ||
	         					(next > 55 && this.side == LIGHT))))
						{
							promote = true;
						}
	
						index++;
	        	       
	         	// remove opponent pieces from the board
						if (this.inJump)
						{
							// One captureList entry is consumed per step after the first, in path
							// order; captureIndex runs on across all paths of this piece because their
							// captures were written back to back.
							square = captureList[this.captureBase + captureIndex++];
	        		
							int movedPiece = array[square];
	        	    
							// clear the square on the board
							array[square] = 0;
	        	    
							// save the square
							savedSquares[ply][savedCount++] = movedPiece;
							// Pairs of (piece, square) are unwound in reverse below; 20 slots
							// allow 10 captures in one move.
							savedSquares[ply][savedCount++] = square;
									
						 	if ((movedPiece & DARK) != 0) 
						 	{
								darkCount--;
									
								if ((movedPiece & KING) == 0) 
									material -= 100;
								else 
									material -= 300;
							}
							else 
							{
								lightCount--;
									
							   if ((movedPiece & KING) == 0) 
									material += 100;
							   else 
									material += 300;
							}
						} 
					} while (moveList[this.moveBase + index] != 0);

					if (promote)
					{
						// Crowning adds the king-man difference, 300 - 100 = 200, with the owner's
						// sign.
						material += side == DARK ? 200 : -200;
					}
									  				    		
					to = moveList[this.moveBase + index-1];	
					
					// If king on last move mark piece as king
					if (promote)
						array[to] = mover | KING;
					else
						array[to] = mover;
						
					// The child writes its lists above this piece's, so both bases move past them
					// before recursing.
					this.moveBase += this.jumpCount;
					this.captureBase += this.pathCount;
					
					side ^= (LIGHT | DARK);
					     
					alphaBeta(ply+1, d);

					side ^= (LIGHT | DARK);
					
					inJump = savedInJump[ply];
					material = savedMaterial[ply];
					jumpCount = savedJumpCount[ply];
					pathCount = savedPathCount[ply];

					this.alpha = savedAlpha[ply];
					this.beta = savedBeta[ply];
					
					this.lightCount = oldL;
					this.darkCount = oldD;
					
					// jumpCount and pathCount are restored first so the bases go back by this
					// piece's sizes, not the child's.
					this.captureBase -= this.pathCount;
					this.moveBase -= this.jumpCount;
	        	    		
					while (savedCount > 0) 
					{
						savedCount--;
						square = savedSquares[ply][savedCount];
						savedCount--;
						array[square] = savedSquares[ply][savedCount];
					}
	
					// Clear the landing square before restoring the start: a path can end on its
					// own start, since the piece was lifted while its paths were generated, and
					// this order leaves it there.
					array[to] = EMPTY;					
					array[from] = mover;
					
					if (this.side == DARK)
					{
						if (evalScore > bestScore[ply])
						{
							// A cut-off below the root leaves the child's evalScore as this node's
							// result; the root never cuts, so it ranks every move.
							if (ply > 0 && evalScore >= this.beta)
								return;
							
							int step = 0;	
						
							do
							{
								// Copies only this ply's chosen path, zero-terminated, into at
								// most 10 entries.
								this.principalLine[ply][step] = this.moveList[this.moveBase + pathStart + step];
							} while (this.moveList[this.moveBase + pathStart + step++] != 0);
							
							this.bestScore[ply] = evalScore;
						}
						
						if (evalScore > alpha)
							alpha = evalScore;
					}
					else
					{
						if (evalScore < bestScore[ply])
						{	
							if (ply > 0 && evalScore <= this.alpha)
								return;
						
							int step = 0;	
						
							do
							{
								this.principalLine[ply][step] = this.moveList[this.moveBase + pathStart + step];
							} while (this.moveList[this.moveBase + pathStart + step++] != 0);
							
							this.bestScore[ply] = evalScore;
						}
					
						if (evalScore < beta)
							beta = evalScore;
					}
	        	    		
					if (this.aborted)
						return;
				}
			}
		}
	}
	
	if (ply == 0)
		System.out.println("Nodes: " + nodeCount);

	this.evalScore = this.bestScore[ply];
}

final int computeMove()
{
	int i = 0;
	boolean result;

	nodeCount = 0;
	pathTop = 0;
	undoTop = 0;
	// The engine always moves DARK; in alphaBeta DARK maximises and LIGHT minimises.
	this.side = DARK;
	this.principalLine[0][0] = 0;
	
	material = this.countMaterial();

	moveBase = 0;
	result = true;

	try
	{
		generateMoves();
		
		if (jumpCount == 0) // Lost game
		{
			return NO_LEGAL_MOVES; // already lost
		}
	
		collectJumps();
		
		i = 0;
		
		while (moveList[i] != 0)
			i++;

		// more than one move available
		result = !((i + 1) == jumpCount);
	}
	catch (ArrayIndexOutOfBoundsException e)
	{
		// keep searching as if several moves were available
	}

	if (!result && source == null)
	{
		// only one move possible: play it without searching
		i = 0;
		
		while (moveList[i] != 0)
		{
			bestLine[i] = moveList[i];
			i++;
		} 
		
		bestLine[i] = 0;
		
		return COMPLETED_MOVE;
	}
		
	
	alpha = -32767;
	beta = 32767;
	
	if (source == null)
	{
	      alphaBeta(0, 0);
	      i = 0;
	      while (i < 12 && principalLine[0][i] != 0)
	      {
	      	bestLine[i] = principalLine[0][i];
       		i++;
	   	}
	   	bestLine[i] = 0;
	}
	else
	{
		while (!this.aborted && !this.source.hasMessage())
		{
			host.waitFor(200);
			host.tick();
		}
		
		if (this.aborted)
			return -1;
		source.receive(reply);
			
		if (reply[0] == PIECE_MOVE)
		{	
			while (!this.aborted && !this.source.hasMessage())
			{
				host.waitFor(200);
				host.tick();
			}
		
			if (this.aborted)
				return -1;
			source.receive(reply);
		
			int moveLength = reply[0] & 0xff;
			byte[] msg = new byte[moveLength];
	    	
			while (!this.aborted && !this.source.hasMessage())
			{
				host.waitFor(200);
				host.tick();
			}
		
			if (this.aborted)
				return -1;
			source.receive(msg);

			for (i = 0; i < msg.length; i++)
				bestLine[i] = msg[i] & 0xff;
		    	
		   	bestLine[i] = 0;
			
			return COMPLETED_MOVE;
		}
		else
		{
			return reply[0];
		}
	}		
   
	return COMPLETED_MOVE;
}

final int applyMove(int endSquares[])
{
	int piece;
	int endSquaresPos;
	boolean isKing = false;
	int bestLineIndex;
   int i;
   int pos;
   
	// save the piece and erase it from the starting square
	piece = board[bestLine[0]];
	
	board[bestLine[0]] = EMPTY;
		
	endSquaresPos = 0;
	bestLineIndex = 1;
    
	while (bestLine[bestLineIndex] != 0)
	{
		// check for king
		if (side == DARK && bestLine[bestLineIndex] < 8 ||
		 	 side == LIGHT && bestLine[bestLineIndex] > 55)
		{
			isKing = true;
		}
		
		int n;
		
		if ((n = bestLine[bestLineIndex] - bestLine[bestLineIndex-1]) > 0)
		{
			 // down
			 int dir = n % 7 == 0 ? DOWNLEFT : DOWNRIGHT; 

				for (pos = bestLine[bestLineIndex-1] + dir; pos < bestLine[bestLineIndex]; pos += dir)
       		{
					if (board[pos] != 0)
					{
						 // Every non-empty square between two path squares is removed and stored
						 // as (square << 4) | piece, e.g. a dark king on 26 gives 421.
						 endSquares[endSquaresPos++] = board[pos] | (pos << 4);
           		 board[pos] = EMPTY;
	        	}
	        }	        					
		}
		else
		{
			 // up
			 int dir = n % 7 == 0 ? UPLEFT : UPRIGHT; 

				for (pos = bestLine[bestLineIndex-1] + dir; pos > bestLine[bestLineIndex]; pos += dir)
       		{
					if (board[pos] != 0)
					{
						 endSquares[endSquaresPos++] = board[pos] | (pos << 4);
           		 board[pos] = EMPTY;
	        	}
	        }	        				
		}

      bestLineIndex++;
   } 
		
	// now point at last endsquare 
	i = bestLine[bestLineIndex-1];
	
	board[i] = piece | (isKing ? KING : 0);

	// now flip the side
	side = LIGHT ^ DARK ^ side;
	
	return endSquaresPos;
}

final int countMaterial()
{
	int ct = 0;
	int tlight = 0;
	int tdark = 0;
	int count = 0;
	
	while(ct < 64)
	{          
		switch (board[ct])
		{
		case LIGHT:
			tlight++;
		   count -= 100;
		   break;
       case LIGHT | KING:
       	tlight++;
       	count -= 300;
       	break;
       case DARK:
       	tdark++;
       	count += 100;
       	break;
       case DARK | KING:
       	tdark++;
       	count += 300;
       	break;
       default:
       	break;
		}
		     
		ct++;
	}
	
	lightCount = tlight;
	darkCount = tdark;

	return count; 
}

private static final int nextRandom()
{
	// The seed starts odd and the multiplier is odd, so the 15-bit product stays odd and never
	// reaches 0.
	return rngSeed = (rngSeed * rngMultiplier) & 32767;
}

final boolean tryJumpsFrom(int from)
{	
	int oppSide = side ^ (LIGHT | DARK);
	int[] array = this.board;
	int[] moveList = this.moveList;
	int base = this.moveBase;
	int kingRow;
	
	boolean b;

	// Outside jump mode this only lists a man's forward steps and returns false; in jump mode a
	// man captures in all four directions.
	if (!this.inJump)
	{
		// determine the forward direction for piece
		if (side == DARK)
		{
			// can we move up left
			if (from > 7 && array[from - 7] == 0)
			{
				moveList[base + jumpCount++] = from;
				moveList[base + jumpCount++] = from - 7;
				moveList[base + jumpCount++] = 0;
			}
			// can we move up right
			if (from > 9 && array[from - 9] == 0)
			{
				moveList[base + jumpCount++] = from;
				moveList[base + jumpCount++] = from - 9;
				moveList[base + jumpCount++] = 0;
			}
		}
		else
		{
			// can we move down left
			if (from < 57 && array[from + 7] == 0)
			{
				moveList[base + jumpCount++] = from;
				moveList[base + jumpCount++] = from + 7;
				moveList[base + jumpCount++] = 0;
			} 
			// can we move down right
			if (from < 54 && array[from + 9] == 0)
			{
				moveList[base + jumpCount++] = from;
				moveList[base + jumpCount++] = from + 9;
				moveList[base + jumpCount++] = 0;
			}
		}
		
		return false;
	}

	// row (as index & 0x38) on which a man is promoted
	kingRow = side == LIGHT ? 56 : 0;

	b = false;
	
	b |= tryJump(from, DOWNLEFT, oppSide, kingRow); // down left
	b |= tryJump(from, UPLEFT, oppSide, kingRow); // up left
	b |= tryJump(from, DOWNRIGHT, oppSide, kingRow); // down right
	b |= tryJump(from, UPRIGHT, oppSide, kingRow); // up right

	return b;
}
	
final boolean tryJump(int from, int dir, int oppSide, int kingRow)
{
	int newp, midp;
	int captured;
	boolean b;
	
	if ((((newp=from+(dir<<1)) & ~SQUARERANGE) == 0) && 
		(((captured = board[midp = from + dir]) & LIFTED) == 0) && 
      ((captured & oppSide) > 0) && board[newp] == EMPTY) 
   {   
		// The captured piece stays on the board with LIFTED set until the move is played: it
		// cannot be captured again, and as a non-empty square it cannot be landed on or passed.
		board[midp] = LIFTED | captured;
      
      pathStack[pathTop++] = from;
      undoStack[undoTop++] = midp;
      
      if ((newp & 0x38) == kingRow)
      {
      	// promoted on landing: continue as a king on the crossing diagonal
      	pathStack[pathTop++] = newp;
      	
	     // dir ^ 0xFFFFFFF0 turns onto the crossing diagonal: 7 becomes -9, -7 becomes 9, and
	     // back.
	     b = collecting ? continueLeap(newp, (dir ^ 0xFFFFFFF0)) : jumpOnce(newp, (dir ^ 0xFFFFFFF0));
      	
      	if (!b)
      	{
      		// the landing square is already on the path
      		for (int j = 0; j < pathTop; j++)
      			moveList[moveBase + jumpCount++] = pathStack[j];
      		
      		moveList[moveBase + jumpCount++] = 0;
      		
      		for (int j = 0; j < undoTop; j++)
      			captureList[captureBase + pathCount++] = undoStack[j];
      	}
      
      	// remove last
      	pathTop--;
      	pathTop--;
      	undoTop--;
      
      	// restore the piece 
      	board[midp] = captured;
      }
	   else
	   {
	    	b = tryJumpsFrom(newp);
			   
		   if (!b)		
		   {
       		recordPath(newp);
		   }
		   
	      // restore the piece 
	      board[midp] = captured;
	      undoTop--;
	      pathTop--;
		}	      
		
		return true;
   }	

	return false;
}

final boolean tryMultiJump(int from, int dir)
{	
	boolean b;
		
	pathStack[pathTop++] = from;
	
	b = findJumpLanding(from, dir);

	if (b)
		continueJump(jumpTarget, dir);
		
		
	pathTop--;
	
	return b;
}

private final boolean continueJump(int startPos, int direction)
{
	int newp;
	boolean b;
	int dir, ddir;
	
	// determine the two directions crossing this diagonal
	dir = (direction ^ 0xFFFFFFF0);
	ddir = -dir;
	
	// push startpos into path
	pathStack[pathTop++] = startPos;
	newp = startPos;
	
	// investigate if we can make a further jump
	// if we can then continueJump
	b = findJumpLanding(newp, direction);
	
	if (b)
		continueJump(jumpTarget, direction);

	newp = startPos;

	// we may have already found a jump on this diagonal
	// but might also be able to jump on the crossing diagonals
	while ((newp & ~SQUARERANGE) == 0 && board[newp] == 0)
	{			
		b |= jumpOnce(newp, dir);
		b |= jumpOnce(newp, ddir);
		newp += direction;
	}
	
	pathTop--;
		
	// if we did not collect any jumps
	// every empty landing square ends a move
	if (!b)
	{
		newp = startPos;  // the endpoint
		
		while ((newp & ~SQUARERANGE) == 0 && board[newp] == 0)
		{
			recordPath(newp);
			newp += direction;
		}
	}

	// clear the lifted mark of the last captured piece
	board[undoStack[--undoTop]] ^= LIFTED;
	
	// return if there were moves
	return b;
}

private final boolean jumpOnce(int startPos, int dir)
{
	boolean b;
	
	b = findJumpLanding(startPos, dir);
	
	if (b)
	{
		// The top path entry, the landing square on the previous diagonal, is replaced by the
		// square where the piece turns, so the path lists turning points.
		pathStack[pathTop-1] = startPos;
		continueJump(jumpTarget, dir);
	}

	return b;
}

private final boolean jumpChain(int startPos, int dir, boolean bb)
{
	int i, newp;
	boolean b;
	int cross, ddir;
	
	// push startpos into path
	pathStack[pathTop++] = startPos;
	
	// investigate if we can make a further jump
	b = findJumpLanding(startPos, dir);
	
	if (b)
	{
		newp = jumpTarget;

		i = jumpTarget + dir;
		jumpChain(newp, dir, true);

		while ((i & ~SQUARERANGE) == 0 && board[i] == 0)
		{
			// mark the captured piece as lifted again
			board[undoStack[undoTop++]] |= LIFTED;
			jumpChain(i, dir, true);

			i += dir;
		}
	}

	// we may have already found a jump on this diagonal
	// but might also be able to jump on the crossing diagonals
	if (bb)
	{
		cross = dir ^ 0xFFFFFFF0;
		ddir = -cross;
		newp = startPos;
		
		while ((newp & ~SQUARERANGE) == 0 && board[newp] == 0)
		{			
			b |= continueLeap(newp, cross);
			b |= continueLeap(newp, ddir);
			newp += dir;
		}
	}
	
	pathTop--;
		
	// if we did not collect any jumps
	// every empty landing square ends a move
	if (!b)
	{
		newp = startPos;  // the endpoint
		
		while ((newp & ~SQUARERANGE) == 0 && board[newp] == 0)
		{
			recordPath(newp);
			newp += dir;
		}
	}

	// clear the lifted mark of the last captured piece
	board[undoStack[--undoTop]] ^= LIFTED;
	
	// return if there were moves
	return b;
}

private final boolean continueLeap(int startPos, int dir)
{
	boolean b;
	
	b = findJumpLanding(startPos, dir);
	
	if (b)
	{
		pathStack[pathTop-1] = startPos;
		jumpChain(jumpTarget, dir, true);
	}

	return b;
}

private final boolean findJumpLanding(int startPos, int direction)
{
	int i, newp;
	int[] array = this.board;
	int oppSide = side ^ (LIGHT | DARK);

	for (i = startPos + direction; (i & ~SQUARERANGE) == 0 && array[i] != OFF_BOARD; i += direction)
	{
		// if not empty check for jumpable piece
		if (array[i] != 0)
		{
			// if the point is opponent then check for potential jump
			if ((array[i] & oppSide) != 0 && ((array[i] & LIFTED) == 0) &&
				 ((newp = i + direction) & ~SQUARERANGE) == 0 && array[newp] == 0)
			{
				if (!this.inJump)
				{
					// The first capture found outside jump mode drops the quiet moves already
					// listed for this segment, since a capture must be played.
					jumpCount = 0;
					pathCount = 0;
				}
	
				array[i] |= LIFTED;
					
				undoStack[undoTop++] = i;
				
				// The landing square is returned through this field; callers read it before the
				// next findJumpLanding call overwrites it.
				jumpTarget = i + direction;
				
				inJump = true;
				
				// possible jump so true
				return true;
			}
			else
			{
				break;
			}
		}
		else if (!this.inJump)
		{
			// Empty squares before the first piece are quiet king moves, listed only while no
			// capture is known.
			recordPath(i);
		}
			
	}	

	return false;
}

private final void recordPath(int pos)
{
	int j;							
	int[] moveList = this.moveList;
	int base = this.moveBase;
	
	for (j = 0; j < pathTop; j++)
		moveList[base + jumpCount++] = pathStack[j];
		
	moveList[base + jumpCount++] = pos;
	moveList[base + jumpCount++] = 0;
   
   for (j = 0; j < undoTop; j++)
   	captureList[captureBase + pathCount++] = undoStack[j];
}

final void generateMoves()
{
	int pos;
	int j;
   boolean canMove = false;
   int moveSquare = 0;
   int i = 0;
   int side = this.side;
   int oppSide = side ^ (LIGHT | DARK);
	int[] array = this.board;
	int piece;	

	// Only decides whether a capture exists, returning at the first, or any move; the lists come
	// from collectJumps or alphaBeta.
	this.inJump = false;
	
	// determine the forward direction for piece
	int dirFrom = 0;
	int dirTo = 8;
	int dirInc = 1;
	
	if (side == LIGHT)
	{
		dirFrom = 7;
		dirTo = -1;
		dirInc = -1;
	}
	
	for (i = dirFrom; i != dirTo; i += dirInc)
	{
		j = (i << 3) + (i & 1 ^ 1);
		
		for (pos = j; pos < j + 8; pos += 2)
		{
		  	if (((piece = array[pos]) & side) != 0)
    		{
    			if ((piece & KING) == 0)
    			{
   			 	// Pieces can always freemove
         		if (!canMove)
    					if ((side == LIGHT && 
    						  (pos < 55 && array[pos+9] == 0 || array[pos+7] == 0)) ||  
        					(side == DARK &&
        					  (pos > 9 && array[pos-9] == 0 || array[pos -7] == 0)))
    	 				{
         	 			canMove = true;
         	 			moveSquare = pos;
         	 		}
         
         		// test if it can make a jump 
        		if ((pos > 14 && ((array[pos-7] & oppSide) != 0) && array[pos-14] == 0) ||  // can jump up left
	        		 (pos > 18 && ((array[pos-9] & oppSide) != 0) && array[pos-18] == 0) ||  // can jump up right
    	    		 (pos < 50 && ((array[pos+7] & oppSide) != 0) && array[pos+14] == 0) ||  // can jump down left
        			 (pos < 46 && ((array[pos+9] & oppSide) != 0) && array[pos+18] == 0))    // can jump down right
        		{
        			cursor = pos;
          			jumpCount = 1;
        			this.inJump = true;
        			return;
        		}
         	}
         	else
         	{
         		 // king needs empty square for move
	    			if (!canMove && 
        	    		((pos > 7 && array[pos-7] == 0) ||  // can move up left
		         	 (pos > 9 && array[pos-9] == 0) ||  // can move up right
	    	     	 (pos < 57 && array[pos+7] == 0) ||   // can move down left
        	    	 (pos < 55 && array[pos+9] == 0)))    // can move down right
        		{
     		     	canMove = true;
     		     	moveSquare = pos;
        		}
         	
         	 // test if it can make a jump 
        		if ((pos > 14 && canCapture(pos, UPLEFT, oppSide, array)) ||  // can jump up left
        			 (pos > 18 && canCapture(pos, UPRIGHT, oppSide, array)) ||  // can jump up right
    	    		 (pos < 50 && canCapture(pos, DOWNLEFT, oppSide, array)) ||  // can jump down left
        			 (pos < 46 && canCapture(pos, DOWNRIGHT, oppSide, array)))    // can jump down right
        		{
        		  	cursor = pos;
			   	   jumpCount = 1;
        				this.inJump = true;
        				return;
        		}
        	}
    	}
    }
  }
  
  cursor = moveSquare;
  jumpCount = canMove ? 1 : 0;
  this.inJump = false;
}

private boolean canCapture(int pos, int dir, int oppSide, int[] array)
{
	if (dir > 0)
	{
		// The bound keeps pos + 2 * dir within the board, e.g. dir 9 stops below 46.
		for (; pos < 64 - (dir << 1); pos += dir)
		{
			if (array[pos + dir] == 0)
				;
			else if ((array[pos + dir] & oppSide) == 0)     
				return false;
    		else if (array[pos + (dir << 1)] == 0)
				return true;
			else
				return false;   
		}
	}
	else
	{
		for (; pos > -(dir << 1); pos += dir)
		{
			if (array[pos + dir] == 0)
				;
			else if ((array[pos + dir] & oppSide) == 0)     
				return false;
    		else if (array[pos + (dir << 1)] == 0)
				return true;
			else
				return false;   
		}
	}
	
	return false;
}

public final byte sendByte(byte move)
{
	reply[0] = move;
	source.send(reply);

	while (!this.aborted && !this.source.hasMessage())
	{
		host.waitFor(200);
		host.tick();
	}
		
	if (this.aborted)
		return -1;
	source.receive(reply);

	return reply[0];
}

public final void setFlag(boolean newGame)
{
	reply[0] =  newGame ? ROBOT_PLAYING : GIVE_UP;
	source.send(reply);
}

public final void packBoard()
{
	byte[] msg = new byte[32];
	int i = 0;
	int b;

	for (int x = 63; x >= 0; x--)
	{
		if ((b = this.board[x]) != OFF_BOARD)
		{
			msg[i++] = b != EMPTY ? (byte) ((this.board[x]) ^ 6) : (byte) 0;
		}
	}
	source.send(msg);
}

public final byte[] awaitBoard()
{ 
	while (!this.aborted && !this.source.hasMessage())
	{
		host.waitFor(200);
		host.tick();
	}
	
	if (this.aborted)
		return null;
    	
    byte[] buffer = new byte[32];
    source.receive(buffer);
    
    return buffer;
}

final void setReply(byte code, byte value)
{
	reply[0] = code;
	source.send(reply);
	
	if (code != 2 && code != 6)
	{
		reply[0] = value;
		source.send(reply);
		return;
	}
}

final byte awaitReply(byte what)
{
	while (!this.aborted && !this.source.hasMessage())
	{
		host.waitFor(200);
		host.tick();
	}
		
	if (this.aborted)
		return -1;
	source.receive(reply);
	
	if (reply[0] == 2 || reply[0] == 6)
	{
    	return reply[0];
	}
		
	if (what != reply[0])
	{
		return -1;
	}
    	
	while (!this.aborted && !this.source.hasMessage())
	{
		host.waitFor(200);
		host.tick();
	}
		
	if (this.aborted)
		return -1;
	source.receive(reply);

	return reply[0];
}

final byte[] serialize()
{
	return serializeWith(true);
}

final byte[] serializeWith(boolean playing)
{
	int i;
	int key;
		
	int lightMask = 0;
	int darkMask = 0;
	int kingMask = 0;
	
	int val = 1;
	
	for (i = 1; i < 33; i++)
	{
		key = this.board[squareIndex(i)];
      
      // Bit i - 1 stands for square i: the first mask takes the LIGHT bit, the second DARK, the
      // third KING, each written low byte first.
      if ((key & LIGHT) != 0)
        	lightMask |= val;
      
 		if ((key & DARK) != 0)
        	darkMask |= val;      
     
      if ((key & KING) != 0)
       	kingMask |= val;

		val <<= 1;
	}

	byte[] buffer = new byte[14];
	
	i = lightMask;
	buffer[0] = (byte)(i & 0xff);
	buffer[1] = (byte)((i >> 8) & 0xff);
	buffer[2] = (byte)((i >> 8) >> 8 & 0xff);
	buffer[3] = (byte)(((i >> 8) >> 8) >> 8 & 0xff);
		
	i = darkMask;
	buffer[4] = (byte)(i & 0xff);
	buffer[5] = (byte)((i >> 8) & 0xff);
	buffer[6] = (byte)((i >> 8) >> 8 & 0xff);
	buffer[7] = (byte)(((i >> 8) >> 8) >> 8 & 0xff);
	
	i = kingMask;
	buffer[8] = (byte)(i & 0xff);
	buffer[9] = (byte)((i >> 8) & 0xff);
	buffer[10] = (byte)((i >> 8) >> 8 & 0xff);
	buffer[11] = (byte)(((i >> 8) >> 8) >> 8 & 0xff);
	
	// depth sits above the 3-bit side, e.g. depth 6 with DARK gives 52; depths above 31 lose bits.
	buffer[12] = (byte)((this.depth << 3) | (playing ? side : side ^ (LIGHT | DARK)));
	buffer[13] = (byte) (this.isWhite ? 1 : 0);
		
 	return buffer;	
}

}
