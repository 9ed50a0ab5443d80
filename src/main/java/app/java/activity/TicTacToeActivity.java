/*
 * Keeps a nine-cell board in a char array and mirrors it into the grid's TextView children,
 * matched by index. Each tap goes through play, which fills the cell, checks for a win and then
 * for a full board, and otherwise passes the turn. newGame resets the board, the turn and the
 * finished flag together. Both ways out open one of two connect screens.
 */
package app.java.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.java.vpn.R;
import app.utils.UserDefaults;

import java.util.Arrays;

/**
 * Noughts and crosses for two players on one device. X starts and the players take turns.
 */
public class TicTacToeActivity extends AppCompatActivity {
    // Board cells 0-8, row by row; a line is three cells that win when one player holds them all.
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
    /**
     * A space marks an empty cell; play and the draw check rely on that, so newGame must fill the
     * board before any tap counts.
     */
    private final char[] board = new char[9];
    private char turn;
    /**
     * Set once a win or a draw is shown; play then ignores every tap until newGame clears it.
     */
    private boolean isOver;
    private GridLayout gridBoard;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tic_tac_toe);
        gridBoard = findViewById(R.id.grid_board);
        tvStatus = findViewById(R.id.tv_status);
        for (int i = 0; i < board.length; i++) {
            final int cell = i;
            // Child i of the grid is cell i, so the layout must hold at least nine children in row
            // order.
            gridBoard.getChildAt(i).setOnClickListener(v -> play(cell));
        }
        newGame(null);
    }

    public void newGame(View view) {
        Arrays.fill(board, ' ');
        turn = 'X';
        isOver = false;
        for (int i = 0; i < board.length; i++) {
            ((TextView) gridBoard.getChildAt(i)).setText("");
        }
        tvStatus.setText(getString(R.string.ttt_turn, String.valueOf(turn)));
    }

    private void play(int cell) {
        if (isOver || board[cell] != ' ') {
            return;
        }
        board[cell] = turn;
        ((TextView) gridBoard.getChildAt(cell)).setText(String.valueOf(turn));
        // Only the player who just moved is checked, since a move can complete lines for that
        // player only.
        if (hasWon(turn)) {
            isOver = true;
            tvStatus.setText(getString(R.string.ttt_win, String.valueOf(turn)));
        } else if (new String(board).indexOf(' ') < 0) {
            isOver = true;
            tvStatus.setText(R.string.ttt_draw);
        } else {
            turn = turn == 'X' ? 'O' : 'X';
            tvStatus.setText(getString(R.string.ttt_turn, String.valueOf(turn)));
        }
    }

    private boolean hasWon(char player) {
        for (int[] line : LINES) {
            if (board[line[0]] == player && board[line[1]] == player && board[line[2]] == player) {
                return true;
            }
        }
        return false;
    }

    private void goToMainPage() {
        Intent intent;
        // A value of 3 opens PremiumConnectActivity; any other value opens FreeConnectActivity.
        if (new UserDefaults(getApplicationContext()).getIsFreeOrTrialOrPremium() == 3) {
            intent = new Intent(TicTacToeActivity.this, PremiumConnectActivity.class);
        } else {
            intent = new Intent(TicTacToeActivity.this, FreeConnectActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public void goBack(View view) {
        goToMainPage();
    }

    @Override
    public void onBackPressed() {
        goToMainPage();
        super.onBackPressed();
    }
}
