import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

// This is the live patcher software.  It receives DMX (or whatever) channel values
// and remaps their locations based on a patch file.
// The software also gives you a preview so you can make sure things look right
// if you're using a pixel matrix.



public class NLEDLivePatcher extends PApplet {



BufferedWriter bw = null;
FileWriter fw;

// serial hardware:
Serial InputPort; // input data from this serial port
Serial OutputPort; // output data from this serial port

final int cPrevOffsetX  = 10; // horizontal is 400 vertical is 480
final int cPrevOffsetY = 80;
final int cGridSize = 10;

int[] PatchCoordX = new int[1];
int[] PatchCoordY = new int[1];

byte[] TransmissionArray = new byte[1];
byte[] StorageArray = new byte[1];
int PatchedChannels = 0;

int TotalChannels = 0;
int PixelAmount = 0;
int TotalPixels = 0;

int OutputPortNumber = 0;
int InputPortNumber = 0;

int HoldMiliSec = 0;
int tempTime = 0;
int calcOffset = 0;
int outputOffset = 0;
int StorePacketSize = 1;

boolean DataFramed = false;
boolean ThrottledTransmission = false;

String SelectedFile = ""; // main config file that lists patch file and other settings
String SessionFileName = "";
String patchFilePath = ""; // patch file name

String OutputPortName = ""; // com port or "FILERECORD"
String InputPortName = ""; // com port
int InputBaudRate = 19200;
int OutputBaudRate = 19200;

boolean EnablePreview = false;
boolean AutoSizeEnable = false;
boolean GlediatorProtocol = false;
boolean AuroraLiveMode = false;
boolean RecordToFileMode = false;

// Variables Used to Set Display Width&Height and Layout Orientation
int MatrixWidth = 0;
int MatrixHeight = 0;
int OrientationVar = 0; // 0 is vertical, 1 is horizontal
int MaxOutputFPS = 0;

boolean PausePlayOutputFlag = false;
boolean FileRestartNotification = false;

int indicatorVal = 0;

int resetVal = 0;

int pixelRectSize = cGridSize;

public void setup() {
  
  PImage titlebaricon = loadImage("favicon.gif");
  surface.setIcon(titlebaricon);
  surface.setTitle("NLED Live Matrix Patcher - v.1c - Example Lighting Co.");
  surface.setResizable(true);
  
  String[] lines = loadStrings("config.txt");
  // The second line of config.txt holds the settings file name in its first tab-separated field.
  SelectedFile = split(lines[1], '\t')[0]; // get config file name
  

  
  
  LoadConfigFile(); // LoadConfigFile also calls OpenComPorts()
  
  if (AuroraLiveMode) {
    // Activate Aurora Live Mode by writing ascii characters and a command
    try {
      OutputPort.write("N"); // N
      OutputPort.write("L"); // L  
      OutputPort.write("E"); // E
      OutputPort.write("D"); // D
      OutputPort.write("1"); // 1 
      OutputPort.write("1"); // 1 
      delay(5);
      OutputPort.write("n"); // n
      OutputPort.write("l"); // l  
      OutputPort.write("e"); // e
      OutputPort.write("d"); // d
      OutputPort.write("9"); // 9
      OutputPort.write("9"); // 9
      delay(5);
      OutputPort.write(0x3C); // <
      OutputPort.write(0x01); // 1
      OutputPort.write(0x00); // 0
      println("Aurora Live Control PatchedChannels: "+PatchedChannels);
      // Channel count goes out high byte first; 300 channels are sent as 0x01, 0x2C.
      OutputPort.write( (PatchedChannels >> 8) & 0xFF );
      OutputPort.write( (PatchedChannels ) & 0xFF );
      delay(5);
    }
    catch(Exception e) {
      println("No COM Port open to send NLED Aurora Live Control CMD to");
    }
  }
  
  if (MaxOutputFPS==0) {
    noLoop();
  } else {
    frameRate(MaxOutputFPS);
  }
  
  SessionFileName = sketchPath("recorded files" + File.separator + "livedata-" + hour()+"-"+minute()+"-"+second()+"-date-"+day()+"-"+year()+".txt");
  
  

  }// end of setup


public void draw() {
  
  if(ThrottledTransmission){
    ThrottledTransmission=false;
    thread("threadOutput");
  }
  
  background(200, 200, 200); 
  fill(0);
  noStroke();
  textSize(12);
  textLeading(12);
  
  // if recording to a file, don't display the output serial port name
  if(RecordToFileMode){
    text("Input Port: "+InputPortName+" at "+InputBaudRate+" baud."+"\nOutput Port: File Recoder", 35, 15);
  } else {
    text("Input Port: "+InputPortName+" at "+InputBaudRate+" baud."+"\nOutput Port: "+OutputPortName+" at "+OutputBaudRate+" baud.", 35, 15);
  }
  
  
  text("Input Channels: "+TotalChannels+"     Patched Channels: "+PatchedChannels, 5, 45);
  // The +1 keeps a zero interval from dividing by zero; a 25 ms interval shows 1000/26 = 38.
  text("Input FPS: "+(1000/(tempTime+1))+"    Packet Size: "+StorePacketSize+"    Output FPS: "+frameRate, 5, 60);
  
  text("Patch File: "+patchFilePath, 5, 75); 
  
  if (PausePlayOutputFlag) {
    text("Status:\nOUTPUT PAUSED\n(press P to toggle)", 290, 15); 
  } else {
    text("Status:\nRUNNING\n(press P to toggle)", 290, 15); 
  }
  
  
  

  // frame rate indicator circle, blinks red/green while frames are being output
    fill(0, 255, 0);
    // indicatorVal rises once per output frame, so the circle is red for 10 frames, then green
    // until the count passes 20 and restarts.
    if (indicatorVal < 10) {
      fill(255, 0, 0);
    } else if(indicatorVal>20){
      indicatorVal = 0;
    }
    ellipse(15, 15, 20, 20);

  // pixel preview
  if (EnablePreview)
  {
    for ( int i = 0; i!= PixelAmount; i++) {

      strokeWeight(1);
      stroke(255);
      
      fill(TransmissionArray[i*3] & 0x0FF, TransmissionArray[i*3+1] & 0x0FF, TransmissionArray[i*3+2] & 0x0FF);
      rect( cPrevOffsetX + pixelRectSize*PatchCoordX[i], cPrevOffsetY + pixelRectSize*PatchCoordY[i], pixelRectSize, pixelRectSize);
    }
  } else {
    fill(0);
    text("PREVIEW DISABLED\nNO INDICATOR USAGE\nPress Spacebar to toggle", 100, 100);
  }
  
  
  if(FileRestartNotification){
    FileRestartNotification = false;
    // A fresh timestamped name starts a new recording file.
    SessionFileName = sketchPath("recorded files" + File.separator + "livedata-" + hour()+"-"+minute()+"-"+second()+"-date-"+day()+"-"+year()+".txt");
    textSize(24);
    fill(255, 0, 0);
    text("FILE RECORDER RESTARTING",10,60);
  }

} // end of draw




public void serialEvent(Serial RXPort) { 

  
  // Serial events raised by the output port are ignored; only the input port carries frames.
  if(RXPort == OutputPort) {return;} // this shouldn't happen

  tempTime = millis()-HoldMiliSec;
  HoldMiliSec = millis();

  // Until framed, each event is just the bytes received so far; a gap of more than 30 ms between
  // events marks a frame boundary, and after three such gaps the input buffer is sized to one
  // whole frame so later events arrive once per frame.
  if (!DataFramed) // we need to sync up with the data stream
  {
    if (tempTime>30) { // detect pauses
      resetVal++;
      if(resetVal>2){
        resetVal=0;
        DataFramed = true;
        if (GlediatorProtocol) {
          // Glediator frames are the 0x01 start byte followed by the channel data, so the buffer
          // waits for TotalChannels+1 bytes.
          InputPort.buffer(TotalChannels+1);
        } 
        else {
          InputPort.buffer(TotalChannels);
        }
        println("DataFramed Flag Set");
      }
    }
    // Partial data from before sync is discarded so the first framed read starts at a boundary.
    InputPort.clear();
    
  } 
  else // Once things are "synced up" we can now process the data coming in
  {

    // Bytes waiting before the read, shown on screen as the packet size.
    StorePacketSize = InputPort.available();



    // Reads exactly one frame's worth of bytes and replaces StorageArray with the result.
    StorageArray = InputPort.readBytes(StorageArray.length);



    // Remap the received frame: each patched pixel's coordinates
    // select which input channels go to that output position
    outputOffset=0;
    for (int z=0; z!=PixelAmount; z++)
    {

      if(OrientationVar == 0 ){
      // Vertical layout: column x occupies MatrixHeight pixels, and row 0 maps to the last pixel
      // of that column. With MatrixHeight 8, x=2, y=3 the offset is (3*8-4)*3 = 60. Every patched
      // coordinate must stay inside the matrix or this index runs past StorageArray.
      calcOffset =((PatchCoordX[z]+1)*MatrixHeight - (PatchCoordY[z]+1))*3;
      }else{
        // Horizontal layout: row y occupies MatrixWidth pixels, read from its far end. With
        // MatrixWidth 16, x=0, y=0 the offset is (16-1)*3 = 45.
        calcOffset =((PatchCoordY[z]+1)*MatrixWidth - (PatchCoordX[z]+1))*3;
      }
      if (GlediatorProtocol) {calcOffset++;} // the channel data starts after the 0x01 start byte in StorageArray[0]

      TransmissionArray[outputOffset]   = StorageArray[calcOffset]; 
      TransmissionArray[outputOffset+1] = StorageArray[calcOffset+1]; 
      TransmissionArray[outputOffset+2] = StorageArray[calcOffset+2];

      outputOffset+=3;
    }

    // Uncapped: every frame is sent at once on its own thread. Capped: draw() sends at most once
    // per drawn frame, so frames arriving in between are overwritten and only the latest is sent.
    if(MaxOutputFPS==0){
      thread("threadOutput");
    } else {
      ThrottledTransmission = true;
    }
    
    // With noLoop() active, the preview only repaints when asked.
    if (EnablePreview) {
      redraw();
    }
    
  } // end of DataFramed is True

} // end of "serialEvent"



public void threadOutput(){
    // Counts frames even while output is paused.
    indicatorVal++;
    if (!PausePlayOutputFlag) {
      if (RecordToFileMode) {
        FileRecoderAddFrame();
      } else {
        OutputPort.write(TransmissionArray);
      }
    }
}



public void keyPressed() {
  println("Key Pressed: "+key);
  if (key == ' ') {
    // toggle preview
    EnablePreview = !EnablePreview;
    // Needed so the change shows when noLoop() is active.
    redraw();
  }

  if ( key == 'p' || key == 'P' ) {
    println("Toggled Pause/Run with hotkey");
    PausePlayOutputFlag = !PausePlayOutputFlag; // toggle
  }
  
  if ( key == 'r' || key == 'R' ) {
      if (RecordToFileMode) {
        println("Restarted File Recorder, Starting new file");
        FileRestartNotification = true;
        redraw(); // draw() renews the file name; needed when noLoop() is active
      }
    }
  
}



public void stop() {
  try {
    // Exceptions are ignored, including the case where nothing was ever recorded.
    fw.close();
    bw.close();
  }
  catch(Exception e) {
  }  
}


public void LoadConfigFile(){
  println("LoadConfigFile() with "+SelectedFile);
  // Lines 1 to 13 of the settings file each hold a label and a value separated by a tab; the value
  // is field 1.
  String lines[] = loadStrings(SelectedFile); //convert data from text file into string array
  String WorkString[] = new String[10]; // we will need a split set for each line


  // Start values assume patch coordinates between 0 and 9999.
  int MinX = 10000;
  int MinY = 10000;
  int MaxX = 0;
  int MaxY = 0;


  WorkString = split(lines[1], '\t'); // grab the file name used for the patch
  patchFilePath = WorkString[1];
  
  WorkString = split(lines[2], '\t'); // input port name
  InputPortName = WorkString[1];
  
  WorkString = split(lines[3], '\t'); // output port name
  OutputPortName = WorkString[1];
  
  WorkString = split(lines[4], '\t'); // input baud rate
  InputBaudRate = PApplet.parseInt(WorkString[1]);
  
  WorkString = split(lines[5], '\t'); // output baud rate
  OutputBaudRate = PApplet.parseInt(WorkString[1]);
  
  WorkString = split(lines[6], '\t'); // preview enabled
  EnablePreview = PApplet.parseBoolean(WorkString[1]);
  
  WorkString = split(lines[7], '\t'); // auto size enabled
  AutoSizeEnable = PApplet.parseBoolean(WorkString[1]);
  
  WorkString = split(lines[8], '\t'); // Glediator protocol
  GlediatorProtocol = PApplet.parseBoolean(WorkString[1]);
  
  WorkString = split(lines[9], '\t'); // Aurora live mode
  AuroraLiveMode = PApplet.parseBoolean(WorkString[1]);
  
  WorkString = split(lines[10], '\t'); // matrix width
  MatrixWidth = PApplet.parseInt(WorkString[1]);
  
  WorkString = split(lines[11], '\t'); // matrix height
  MatrixHeight = PApplet.parseInt(WorkString[1]);
  
  WorkString = split(lines[12], '\t'); // orientation
  OrientationVar = PApplet.parseInt(WorkString[1]);
  
  WorkString = split(lines[13], '\t'); // max output frame rate
  MaxOutputFPS = PApplet.parseInt(WorkString[1]); // 0 means unlimited/uncapped
  
  if (OutputPortName.equals("FILERECORD")) {
    RecordToFileMode = true;
  } else {
    RecordToFileMode = false;
  }
  
  
  lines = loadStrings(patchFilePath); // reload lines with the patch text file


  WorkString = split(lines[0], '\t'); // get the first line that starts with the number
  PixelAmount = PApplet.parseInt(trim(WorkString[0]));
  println("Using Patch File: "+patchFilePath);
  println("Loaded: "+InputPortName+" :"+OutputPortName+" : "+InputBaudRate+" : "+OutputBaudRate+" : "+EnablePreview);
  
  // Bounds are taken over every line after the first, even beyond PixelAmount, so each of those
  // lines needs two tab-separated numbers.
  for (int i = 1; i!= lines.length; i++)
  {
    WorkString = split(lines[i], '\t');
    
    if (PApplet.parseInt(WorkString[0]) > MaxX) {
      MaxX = PApplet.parseInt(WorkString[0]);
    }
    
    if (PApplet.parseInt(WorkString[0]) < MinX) {
      MinX = PApplet.parseInt(WorkString[0]);
    }
    
    if (PApplet.parseInt(WorkString[1]) > MaxY) {
      MaxY = PApplet.parseInt(WorkString[1]);
    }
    
    if (PApplet.parseInt(WorkString[1]) < MinY) {
      MinY = PApplet.parseInt(WorkString[1]);
    }
  }
  println("Differences: "+(MaxX-MinX)+" : "+(MaxY-MinY));

  
  if (AutoSizeEnable) {
    int Xdifference = MaxX-MinX; // get the span
    int Ydifference = MaxY-MinY;
    // The matrix spans the patch's own extent; X values 3 to 18 give a width of 16.
    TotalPixels = (Xdifference+1)*(Ydifference+1);
    
    MatrixWidth = Xdifference + 1;
    MatrixHeight = Ydifference + 1;
    println("AutoSizeEnable is true W: "+MatrixWidth+"  H: "+MatrixHeight);
  } else {
    TotalPixels = MatrixWidth*MatrixHeight;
    println("AutoSizeEnable is false W: "+MatrixWidth+"  H: "+MatrixHeight);
  }
  
  PatchedChannels = PixelAmount*3; // This is how many channels we'll send to the lights
  TotalChannels = TotalPixels*3; // This is how many channels we expect to receive from the sequencer
  println("PixelAmount: "+PixelAmount+"   PatchedChannels: "+PatchedChannels+"    TotalChannels: "+TotalChannels);

  PatchCoordX = new int[PixelAmount]; // if we know how many entries there will be, allocate it
  PatchCoordY = new int[PixelAmount];

  // size the arrays we load
  if (GlediatorProtocol) {
    StorageArray = new byte[(TotalChannels+1)]; // the Glediator 0x01 start byte comes first, at index 0
  } else {
    StorageArray = new byte[(TotalChannels)];
  }

  TransmissionArray = new byte[(PatchedChannels)];

  
  for ( int i = 0; i!= PixelAmount; i++) // loop through each of the entries
  {
     WorkString = split(lines[i+1], '\t'); // +1 because the first line is just a pixel count
     // Shifting by the minimum puts the lowest coordinate at 0; with auto-size off the shifted
     // values must still fit MatrixWidth by MatrixHeight.
     PatchCoordX[i] = PApplet.parseInt(WorkString[0]) - MinX; // set the values offset so the lowest is 0
     PatchCoordY[i] = PApplet.parseInt(WorkString[1]) - MinY;
  }
  
  // The larger dimension sets the cell size, using the 400x480 window. A width of 32 gives
  // (400-20)/32 = 11 pixels; a height of 38 gives (480-80-20)/38 = 10. Equal sizes take the height
  // branch.
  if (MatrixWidth>MatrixHeight) {
    pixelRectSize = (width-cPrevOffsetX*2)/MatrixWidth;
  } else {
    pixelRectSize = (height-cPrevOffsetY-cPrevOffsetX*2)/MatrixHeight;
  }// end if preview size grow to a width or height
  
  OpenCOMPorts();

}



// Synchronized: uncapped output runs a thread a frame, and they share fw and bw.
public synchronized void FileRecoderAddFrame(){
  
   try {
            
               // The file is reopened in append mode for every frame, so a new SessionFileName
               // takes effect on the next frame. Each frame is one line of 0-255 values, each
               // followed by a comma.
               fw = new FileWriter(SessionFileName,true);
                bw = new BufferedWriter(fw);
                
                for (int i = 0; i!=PatchedChannels; i++){
                  
                  bw.write(str(TransmissionArray[i] & 0x0FF)+",");
                } // end of for() loop through Transmission Array
                
                bw.newLine();
            
	} catch (IOException e) {
		println("Could Not Write To File: "+SessionFileName);
	} finally {
 
		try {
 
			// Closing the BufferedWriter also closes the FileWriter under it.
			if (bw != null)
				bw.close();
		} catch (IOException ex) {
 
		}
 
	}
} // end of FileRecoderAddFrame()


public void OpenCOMPorts(){
   println(Serial.list());
  
  // close com ports we have open
  try // to try and close all the com ports, in case we have them open already
  {
    // On the first call both ports are null and the exception is ignored.
    InputPort.stop();
    InputPort.dispose();
    OutputPort.stop();
    OutputPort.dispose();
  }
  catch(Exception e)
  { 
  }
  
  
  try // to try and open the output COM port
  {
    // OpenPort returns 1000 for an unknown name, which makes the port list lookup throw and sends
    // control to the catch.
    OutputPortNumber = OpenPort(OutputPortName);
    OutputPort = new Serial(this, Serial.list()[OutputPortNumber], OutputBaudRate);  //send data out
    println("Opened Output Port: "+OutputPortName);
  }
  catch(Exception e)  {
    println("Could Not Open Output COM Port: "+OutputPortName);
    
    // "FILERECORD" never matches a serial port, so recording always ends up here; RecordToFileMode
    // was already set from the original name.
    if (OutputPortName.equals("FILERECORD")) {
      OutputPortName = "RECORD";
    } else {
      OutputPortName = "NONE";
    }
    
  }

  try // to open the input serial port
  {
    
    InputPortNumber = OpenPort(InputPortName);
    InputPort = new Serial(this, Serial.list()[InputPortNumber], InputBaudRate);  //receive data on
    
    println("Opened Input Port: "+InputPortName);
  }
  catch(Exception e)
  {
    println("Could Not Open Input COM Port: "+InputPortName);
    InputPortName = "NONE";
  }
  
} // end of OpenCOMPorts


public int OpenPort(String NameID) {
  println("OpenCOMPort()");

  int x=0;

  try {
    for ( x=0; x!= Serial.list().length; x++)
    {
      if (NameID.equals(Serial.list()[x]) )
      {
        return(x);
      }
    }
    // 1000 is past any port list and stands for "not found".
    return(1000); // port not found
  }
  catch(Exception e) {
    println("Could Not Open COM Port "+Serial.list()[x]+"as specified");
  }
  return(1000);
}
  public void settings() {  size(400, 480); }
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "NLEDLivePatcher" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
