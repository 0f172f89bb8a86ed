/*
 * Holds the two players' choices for one round. Once both are set, in either order, it reports the
 * outcome through ctrl.showResult from play1's side. reset clears both so the next round starts
 * empty.
 */
package com.example.kevinware.Wrk;

import android.content.Context;

import com.example.kevinware.Ctrl.Ctrl;

public class WrkJeu{
    private Ctrl ctrl;
    private Context context;
    private String play1;
    private String play2;

    public WrkJeu(Ctrl c, Context context){
        this.ctrl = c;
        this.context = context;
    }

    public void setPlay1(String s){
        this.play1 = s;
        if(this.play2 != null) this.check();
    }

    /**
     * Only called when both choices are non-null. Any play1 other than rock or paper is treated as
     * scissors, and any play2 that neither beats nor loses to play1 gives a draw. For example,
     * play1 "rock" with play2 "scissors" shows "you win!".
     */
    private void check(){
        if(this.play1.equals("rock")){
            if(this.play2.equals("paper")){
                ctrl.showResult("you loose...");
            }else if(this.play2.equals("scissors")){
                ctrl.showResult("you win!");
            }else{
                ctrl.showResult("it's a draw");
            }
        }else if(this.play1.equals("paper")){
            if(this.play2.equals("scissors")){
                ctrl.showResult("you loose...");
            }else if(this.play2.equals("rock")){
                ctrl.showResult("you win!");
            }else{
                ctrl.showResult("it's a draw");
            }
        }else{
            if(this.play2.equals("rock")){
                ctrl.showResult("you loose...");
            }else if(this.play2.equals("paper")){
                ctrl.showResult("you win!");
            }else{
                ctrl.showResult("it's a draw");
            }
        }
    }

    public void setPlay2(String s){
        this.play2 = s;
        if(this.play1 != null) this.check();
    }

    public void reset(){
        this.play1 = null;
        this.play2 = null;
    }
}
