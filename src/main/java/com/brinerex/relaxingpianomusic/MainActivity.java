/*
 * Plays one of seven looping piano tracks with a matching background image, stops it with a
 * countdown sleep timer, and shows ads at start and on a repeating schedule. Play, previous, next
 * and the time dialog each start playback through somEscolhido and restart the timer through
 * inicializaTempoEscolhido, and these share the mediaPlayer and count fields. The chosen track
 * index lives in idMusica, and the remaining timer time lives in tempoAtualizado, which every tick
 * overwrites so that a later Play resumes from it. A SeekBar mirrors and sets the music stream
 * volume, which the timer also lowers in its last seconds and restores when it finishes.
 */
package com.brinerex.relaxingpianomusic;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own controller: the inner listener and timer classes hold no state and reach
 * back into its fields and methods.
 */
public class MainActivity extends AppCompatActivity {

    private AudioManager audioManager;
    /**
     * The running sleep timer; null until the first start, and replaced rather than reused on each
     * restart.
     */
    private CountDownTimer count;
    /**
     * The current player; somStop releases it and sets it to null, and tocaSom replaces it with a
     * new one.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Positions used by Next and Previous; after every step, and after a time is chosen, both are
     * set equal, so they act as one shared cursor into the two arrays.
     */
    private int contadorImagensfrente;
    private int contadorImagenstras;
    /**
     * Index into both arrayMusicas and arrayImagensFundoApp, so it must stay within 0..6.
     */
    private int idMusica;
    /**
     * Last known stream volume; the SeekBar listener copies every progress change into it, and the
     * timer's final seconds count it down.
     */
    private int volume;
    private Handler mHandler;
    private Thread threadAnuncio;
    /**
     * Milliseconds the next timer start will run; each tick stores the remaining time here, so
     * Stop then Play continues where it left off.
     */
    private long tempoAtualizado;
    /**
     * The value tempoAtualizado is reset to when a timer finishes.
     */
    private long tempoPadrao;
    private long cicloTempoInteristical;

    private RelativeLayout mainLayout;
    private ImageView btPlay, btStop, btChoseMusic;
    private TextView textTime;

    /**
     * Parallel to arrayImagensFundoApp: entry i of each array belongs to track i.
     */
    private Integer[] arrayMusicas = {R.raw.som1, R.raw.som2, R.raw.som3, R.raw.som4, R.raw.som5, R.raw.som6, R.raw.som7};
    private Integer[] arrayImagensFundoApp = {R.mipmap.i1, R.mipmap.i2, R.mipmap.i3, R.mipmap.i4, R.mipmap.i5, R.mipmap.i6,R.mipmap.i7};

    /**
     * Bounds for the wrap-around: stepping forward moves an index of 5 or less up by one and wraps
     * 6 to 0, and stepping back wraps 0 to 6.
     */
    private int paraFrente = 5;
    private int paraTras = 6;

    private static final String FORMAT = "%02d:%02d:%02d"; // formatador para apresentar o tempo na tela do app

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //*************************startapp****************************
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig()
                        .setTheme(SplashConfig.Theme.OCEAN));
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_main);
        StartAppAd.showAd(this);

        mHandler = new Handler();
        // Every 300000 ms (5 minutes) the loop posts an ad request; the handler was created on the
        // main thread, so showAd runs there. onDestroy interrupts the sleep and so ends the loop.
        threadAnuncio = new Thread(new Runnable() {
            @Override
            public void run() {

                while(true){
                    try {

                        Thread.sleep(300000);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                StartAppAd.showAd(MainActivity.this);

                            }
                        });
                    }catch(InterruptedException e){
                        return;
                    }catch(Exception e){
                        // Any other failure is logged and the loop keeps going.
                        e.printStackTrace();
                    }
                }}
        });
        threadAnuncio.start();
        //*************************startapp****************************

        idMusica = 0;
        volume = 5;
        contadorImagenstras = 0;
        contadorImagensfrente = 0;
        // Both start at 1800000 ms, which is 30 minutes, so pressing Play before choosing a time
        // runs a 30-minute timer.
        tempoAtualizado = 1800000;
        tempoPadrao = 1800000;
        cicloTempoInteristical =  180000;

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bg)));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#000000'>Relaxing Music</font>"));

        audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);

        mainLayout = findViewById(R.id.activity_main);

        btPlay = findViewById(R.id.bt_play);
        btStop = findViewById(R.id.bt_stop);
        btChoseMusic = findViewById(R.id.bt_chooseMusic);

        textTime = findViewById(R.id.txtTime);

        // Sets the stream to 5 before audioControle reads it, so the SeekBar starts at 5.
        VolumePadrao();
        audioControle();
    }

    @Override
    protected void onDestroy() {
        threadAnuncio.interrupt();
        super.onDestroy();
    }

    /*gets e sets*/

    public long getTempoAtualizado(){ return tempoAtualizado; }
    public void setTempoAtualizado(long tempo){this.tempoAtualizado = tempo;}

    public int getIdMusica(){return  idMusica;}
    public void setIdMusica(int id){this.idMusica =id;}

    public long getTempoPadrao(){return tempoPadrao;}
    public void setTempoPadrao(long tempo){this.tempoPadrao = tempo;}




    /**
     * Sets a fixed level of 5 on the music stream with no UI flags; the SeekBar is not updated
     * here, so each caller follows this with audioControle.
     */
    public void VolumePadrao(){ audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,5, 0);}

    /**
     * Re-reads the stream's range and level into the SeekBar. It is called again whenever code
     * changes the volume, and setProgress then fires VolumeChangeListener if the position moves,
     * which resyncs the volume field.
     */
    public void audioControle(){

        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar volControl = findViewById(R.id.seekBar);
        volControl.setMax(maxVol);
        volControl.setProgress(curVol);

        volControl.setOnSeekBarChangeListener(new VolumeChangeListener());
    }

    /**
     * Starts the current track and a timer for tempoAtualizado, which after a stop is the time
     * that was left.
     */
    public void methodPlay(View view) {

        visivelBotaoStop();
        somEscolhido();
        inicializaTempoEscolhido(getTempoAtualizado());
    }

    /**
     * Releases the player and cancels the timer but leaves tempoAtualizado and the displayed time
     * unchanged, so the next Play continues the countdown.
     */
    public void methodStop(View view) {

        visivelBotaoPlay();
        somStop();
        cancelaTempo();
    }

    public void cancelaTempo(){
        if(count!=null)
            count.cancel();
    }

    public void visivelBotaoStop(){
        btPlay.setVisibility(View.GONE);
        btStop.setVisibility(View.VISIBLE);
    }
    
    /**
     * Background and track both come from idMusica, so they always match.
     */
    public void somEscolhido(){
        trocaFundoApp(getIdMusica());
        tocaSom(arrayMusicas[getIdMusica()]);
    }
    
    /**
     * MediaPlayer.create loads the raw resource, and looping keeps the track playing until the
     * timer or a button stops it. Exceptions from prepare are only logged, and start is still
     * called afterwards.
     */
    public void tocaSom(int idSom){

        mediaPlayer = MediaPlayer.create(getApplicationContext(), idSom);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(100, 100);
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    public void trocaFundoApp(int idImage){
        mainLayout.setBackgroundResource(arrayImagensFundoApp[idImage]);
    }

    /**
     * Cancels any running timer and clears its text before starting a new one, so only one
     * TempoTimer ticks at a time, with a tick every 1000 ms.
     */
    public void inicializaTempoEscolhido(long milessegundos){

        if(count!=null){
            textTime.setText("");
            count.cancel();
        }

        count = new TempoTimer(milessegundos,1000);
        count.start();
    }

    public void somStop(){
        // Null until a track is played, and again once its player is released.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void visivelBotaoPlay(){
        btPlay.setVisibility(View.VISIBLE);
        btStop.setVisibility(View.GONE);}

    public void methodChoose(View view) {alertaDialogoMusica();}

    public void alertaDialogoMusica(){

        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.musicas);
        builder.setTitle(R.string.tituloDialogoMusica);
        // Tapping a track only records its position as idMusica and opens the time dialog;
        // playback starts once a time is picked. The list order of select_dialog_music therefore
        // lines up with arrayMusicas.
        builder.setItems(R.array.select_dialog_music,  new MusicChoiceListener());
        builder.setInverseBackgroundForced(true);
        builder.create();
        builder.show();
    }

    class MusicChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            setIdMusica(which);
            alertaDialogoTempo();

        }
    }

    public void alertaDialogoTempo(){

        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ampulheta_mini);
        builder.setTitle(R.string.tituloDialogoTempo);
        builder.setItems(R.array.select_dialog_time,  new TimeChoiceListener());
        builder.setInverseBackgroundForced(true);
        builder.create();
        builder.show();
    }

    class TimeChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Maps the list position to milliseconds; a position outside 0..10 leaves the previous
            // duration in place.
            switch(which){

                case 0: setTempoAtualizado(600000); // 10 minutos
                break;
                case 1: setTempoAtualizado(1200000); // 20 minutos
                break;
                case 2: setTempoAtualizado(1800000); // 30 minutos
                break;
                case 3: setTempoAtualizado(2400000); // 40 minutos
                break;
                case 4: setTempoAtualizado(3000000); // 50 minutos
                break;
                case 5: setTempoAtualizado(3600000); // 60 minutos
                break;
                case 6: setTempoAtualizado(7200000); // 120 minutos
                break;
                case 7: setTempoAtualizado(10800000); // 180 minutos
                break;
                case 8: setTempoAtualizado(21600000); // 360 minutos
                break;
                case 9: setTempoAtualizado(43200000); // 720 minutos
                break;
                case 10: setTempoAtualizado(86400000); // 1440 minutos
                break;

            }

            // The old player is stopped and released before somEscolhido replaces the field, since
            // that reference is lost afterwards.
            somStop();
            somEscolhido();
            visivelBotaoStop();
            inicializaTempoEscolhido(getTempoAtualizado());
            // Both cursors move to the chosen track, so Next and Previous step on from it.
            contadorImagenstras = getIdMusica();
            contadorImagensfrente = getIdMusica();

        }
    }

    public void methodPrevious(View view) {

        // vaiParaTras already sets idMusica and the background; somEscolhido then applies them to
        // a fresh player.
        vaiParaTras();
        somStop();
        somEscolhido();
        visivelBotaoStop();
        inicializaTempoEscolhido(getTempoAtualizado());
    }

    public void vaiParaTras(){

        // Example: from index 0 the cursor wraps to 6; from 3 it goes to 2.
        if(contadorImagenstras == 0){//Fundo inicial

            contadorImagenstras = paraTras;
            setIdMusica(contadorImagenstras);
            trocaFundoApp(contadorImagenstras);

        }else{
            contadorImagenstras = contadorImagenstras - 1;
            setIdMusica(contadorImagenstras);
            trocaFundoApp(contadorImagenstras);
        }
        // Keeps the forward cursor equal, so a following Next starts from this track.
        contadorImagensfrente = contadorImagenstras;
    }

    public void methodNext(View view) {

        vaiParaFrente();
        somStop();
        somEscolhido();
        visivelBotaoStop();
        inicializaTempoEscolhido(getTempoAtualizado());
    }

    public void vaiParaFrente(){

        // Example: at 5 the cursor moves to 6; at 6 the test fails and it wraps to 0.
        if(contadorImagensfrente <= paraFrente){
            contadorImagensfrente = contadorImagensfrente +1;
            setIdMusica(contadorImagensfrente);
            trocaFundoApp(contadorImagensfrente);
        }else{
            contadorImagensfrente = 0;
            setIdMusica(contadorImagensfrente);
            trocaFundoApp(contadorImagensfrente);
        }
        contadorImagenstras = contadorImagensfrente;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True means the item was handled here; only unknown items fall through to the superclass.
        boolean retorno = true;

        switch (item.getItemId()) {

            // The home arrow asks to quit instead of navigating up.
            case android.R.id.home:
                ConfirmExit();
                break;
            case R.id.rateus: //avalie o app
                final String appPackageName = getPackageName();

                // The market: scheme needs a store app. Without one, ActivityNotFoundException is
                // thrown and the same page opens as a web link instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException exr) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;

            case R.id.shareapp: //compatilhar app
                try {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Relaxing Piano Music");
                    String sAux = "Let me recommend you this application\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=com.brinerex.relaxingpianomusic";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    // createChooser lets the user pick any app that accepts plain text.
                    startActivity(Intent.createChooser(i, "choose one"));

                } catch (Exception ec) {
                    ec.printStackTrace();
                }
                break;
            case R.id.moreapps: //mais aplicativos deste desenvolvedor

                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));

                } catch (Exception exception) {

                    exception.printStackTrace();
                }

                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Counts down the sleep timer, shows the remaining time, fades the volume at the end and
     * resets the screen when it finishes.
     */
    class TempoTimer extends CountDownTimer{

        TempoTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long tempoAtual) {

            // Storing the remaining time is what lets a restart resume rather than start over.
            setTempoAtualizado(tempoAtual);

            // Each field subtracts the larger units already shown. Example: 3725000 ms gives 1
            // hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so the display reads
            // 01:02:05.
            textTime.setText(String.format(FORMAT,

                    TimeUnit.MILLISECONDS.toHours(tempoAtual),
                    TimeUnit.MILLISECONDS.toMinutes(tempoAtual) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(tempoAtual)),
                    TimeUnit.MILLISECONDS.toSeconds(tempoAtual) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tempoAtual))));


            // In roughly the last five seconds, each tick lowers the volume by one step; starting
            // from 5 the ticks bring it toward 0, and audioControle moves the SeekBar along.
            if(tempoAtual<=5000){
                volume = volume - 1;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
                audioControle();
            }
        }

        @Override
        public void onFinish() {

            // Clears the display, stops playback, shows Play and resets the duration to
            // tempoPadrao, then restores volume 5 and refreshes the SeekBar.
            textTime.setText("");
            volume = 2;
            somStop();
            visivelBotaoPlay();
            setTempoAtualizado(getTempoPadrao());
            VolumePadrao();
            audioControle();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;
        // Returning true consumes Back, so the activity stays open until the user confirms.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            returnValue = true;
            ConfirmExit();
        }else
            returnValue = super.onKeyDown(keyCode, event);
        return returnValue;
    }

    private void ConfirmExit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.tituloAlertaSair));
        builder.setMessage(getString(R.string.textoAlertaSair));
        // Cancelable, so Back closes the dialog the same way No does.
        builder.setCancelable(true);
        builder.setNegativeButton("No", new noClass());
        builder.setPositiveButton("Yes", new yesClass());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class yesClass implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //********************************startapp****************************
            StartAppAd.onBackPressed(MainActivity.this);
            // finish only asks for the activity to close, so the lines after it still run in this
            // call and release the player and the timer.
            finish();
            //********************************startapp****************************

            somStop();
            cancelaTempo();
        }}

    class noClass implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Fires both for user drags and for setProgress calls from audioControle; each change sets the
     * stream to the bar's value and records it in volume.
     */
    class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progrss, boolean fromUser) {

            volume = progrss;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progrss, 0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
    }
}
