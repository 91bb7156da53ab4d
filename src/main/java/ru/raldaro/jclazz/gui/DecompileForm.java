package ru.raldaro.jclazz.gui;

import unnamed.BufferedOutput;
import unnamed.FileConnection;
import unnamed.FileConnectionOutputStream;
import unnamed.Utf8Writer;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.raldaro.jclazz.core.infoj.ClazzPrinter;
import unnamed.ClassFile;
import unnamed.Decompiler;
import unnamed.DecompilerFactory;
import unnamed.DecompilerSettings;

import ui.Painter;
import ui.TextViewer;
import ui.Util;

public class DecompileForm extends TextViewer {
    
    /**
     * Depth in pixels of the message shadow; each shadow line is one pixel thick and fainter than
     * the one before.
     */
    private static final int numOfShadowLines = 2;
    
    private ClassFile clazz;
    private boolean messageVisible;
    private Vector linesOfMessageText;
    /**
     * ARGB pixels for the shadow: numOfShadowLines rows, each max(messageWidth, messageHeight)
     * long, so one row can serve both the bottom strip and the right strip.
     */
    private int[] messageShadow;
    private int messageWidth;
    private int messageHeight;
    private Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Maps a variable name to its type text and is filled by both scan methods; only put is ever
     * called on it here, so entries from earlier scans stay and affect later renaming.
     */
    private Hashtable lvarNames=new  Hashtable();
    /**
     * Result of recordVariableTypes: the scanned text with each found type removed.
     */
    private String untypedBodyText;
    /**
     * Result of hoistVariableDeclarations: the collected declarations followed by the rewritten
     * body.
     */
    private String declaredBodyText;
     public int ind;
    
    public DecompileForm() {
        setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Returns null on success, or the caught Throwable after printing it. When
     * DecompilerSettings.methodMode is set and the same file is already loaded, the loaded clazz is
     * kept and nothing is reread.
     */
    public Throwable loadClazz(String fileName) {
        if (classFileName != null
            && fileName != null
            && classFileName.equals(fileName)
            && clazz != null
            && DecompilerSettings.methodMode) {

            return null;
        }
        // Cleared first so a failed read leaves no earlier class behind; the save methods return
        // early when clazz is null.
        clazz = null;
        try {
            clazz = new ClassFile(fileName);
            setTitle(clazz.getThisClass().getFullyQualifiedName());
            return null;        	
        } catch (Throwable t) {
            t.printStackTrace();
            return t;
        }
    }

    public void unloadClazz() {
        clazz = null;
        // Asks the VM to reclaim the class data now that the reference is gone.
        System.gc();
    }
    
    /**
     * DecompilerFactory.create runs outside the try, so its exceptions propagate. Only failures from
     * decompile or setText are returned.
     */
    public Throwable decompileClazz() {
        Decompiler decompiler = DecompilerFactory.create(clazz);
        try {
        	setText(sp(decompiler.decompile()));
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return t;
        }
    }

    public void saveSourceCode() {
        if (clazz == null) {
            return;
        }
        // showMessage services repaints, so this text is on screen before the write starts, and
        // keys stay locked until the write ends.
        showMessage("Writing...");
        Painter.setKeyboardLock(true);
        String saveName = clazz.getName();
        String javaName = new StringBuffer(clazz.getThisClass().getSimpleName()).append(".java").toString();
        // Keeps everything up to and including the last '/', so a name such as
        // /e/classes/Foo.class with simple name Foo is saved as /e/classes/Foo.java; with no '/'
        // the directory is empty.
        String directory = saveName.substring(0, saveName.lastIndexOf('/') + 1);
        saveName = new StringBuffer(directory).append(javaName).toString();
        FileConnection file = new FileConnection(saveName, Connector.READ_WRITE);
        String result;
        try {
            // The text is encoded as UTF-8, and closing the writer flushes the buffered stream
            // before the connection itself is closed.
            Writer writer = new OutputStreamWriter(new BufferedOutput(new FileConnectionOutputStream(file)), "UTF-8");
            writer.write(getText());
            writer.close();
            file.close();
            result = new StringBuffer("File ").append(saveName).append(" written!").toString();
        } catch (Throwable t) {
            // Any failure becomes the message text, so the keyboard unlock and the result message
            // run after both a successful and a failed write.
            result = new StringBuffer("Can't create ").append(saveName).append(" (").append(t).append(").").toString();
        }
        Painter.setKeyboardLock(false);
        showMessage(result);
        repaint();
        serviceRepaints();
    }

    public void resetSettings() {
        // Reapplies the static DisplaySettings values; it is called at start-up and again after
        // settings are saved.
        setTextColor(DisplaySettings.textColor);
        setBackgroundColor(DisplaySettings.backgroundColor);
        setWordWrap(DisplaySettings.wordWrap);
    }

    public void saveJInfo() {
        if (clazz == null) {
            return;
        }
        // Same naming rule as saveSourceCode, with the .info extension.
        String fileName = clazz.getName();
        String directory = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        String infoName = new StringBuffer(clazz.getThisClass().getSimpleName()).append(".info").toString();
        fileName = new StringBuffer(directory).append(infoName).toString();
        showMessage("Writing...");
        Painter.setKeyboardLock(true);
        FileConnection file = new FileConnection(fileName, Connector.READ_WRITE);
        String result;
        try {
            ClazzPrinter clazzPrinter = new ClazzPrinter(new Utf8Writer(new BufferedOutput(new FileConnectionOutputStream(file))));
            clazzPrinter.print(clazz);
            clazzPrinter.close();
            file.close();
            result = new StringBuffer("File ").append(fileName).append(" written!").toString();
        } catch (Throwable t) {
            result = new StringBuffer("Can't create ").append(fileName).append(" (").append(t).append(").").toString();
        }
        Painter.setKeyboardLock(false);
        showMessage(result);
        repaint();
        serviceRepaints();
    }

    public void keyStateChanged(int keyCode, int keyState) {
        // While a message is shown, a key press only dismisses it and is not passed
        // to the base viewer.
        if (messageVisible && keyState == Painter.STATE_PRESSED) {
            messageVisible = false;
            linesOfMessageText = null;
            messageShadow = null;
            repaint();
        } else {
            super.keyStateChanged(keyCode, keyState);
            // The star key toggles full screen after the base viewer has handled the key.
            if (keyCode == Canvas.KEY_STAR
                && keyState == Painter.STATE_PRESSED) {

                setFullScreen(!isFullScreen());
                repaint();
            }
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (messageVisible) {
            int clientWidth = getClientWidth();
            int clientHeight = getClientHeight();
            // The box is centered in the client area; a one-pixel frame sits two pixels outside
            // the text, and a gradient fills the space in between.
            int x = ((clientWidth - messageWidth) / 2);
            int y = ((clientHeight - messageHeight) / 2);
            g.setColor(0x000000);
            g.drawRect(x - 2, y - 2, messageWidth + 2, messageHeight + 2);
            Util.drawGradient(g, x - 1, y - 1, messageWidth + 1, messageHeight + 1, 0x00FFFFFF, 0x00E4E4F0, true);
            g.setFont(messageFont);
            g.setColor(0x000000);
            int fontHeight = messageFont.getHeight();
            int size = linesOfMessageText.size();
            for (int i = 0; i < size; i++) {
                // Lines are drawn with a top-left anchor, one font height apart.
                g.drawString((String)linesOfMessageText.elementAt(i), x, y, 0);
                y += fontHeight;
            }
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            // The translation is removed and added into the coordinates by hand, so the shadow
            // lands where it would under the translation; the translation is restored after the
            // loop.
            g.translate(-translateX, -translateY);
            int x1 = (clientWidth - messageWidth) / 2 + 2 + translateX;
            int y1 = (clientHeight + messageHeight) / 2 + 1 + translateY;
            int x2 = (clientWidth + messageWidth) / 2 + 1 + translateX;
            int y2 = (clientHeight - messageHeight) / 2 + 1 + translateY;
            // Both strips read the same rows. The bottom strip takes messageWidth pixels across
            // using a scanlength of one row, and the right strip takes messageHeight consecutive
            // pixels downward using a scanlength of 1. Each pass moves one pixel down and to the
            // right and uses the next, fainter row.
            int shadowLineLength = messageShadow.length / 2;
            int offset = 0;
            for (int i = 0; i < numOfShadowLines; i++) {
                g.drawRGB(messageShadow, offset, shadowLineLength, x1++, y1++, messageWidth, 1, true);
                g.drawRGB(messageShadow, offset, 1, x2++, y2++, 1, messageHeight, true);
                offset += shadowLineLength;
            }
            g.translate(translateX, translateY);
        }
    }

    private void showMessage(String message) {
        messageVisible = true;
        // Wraps at four fifths of the client width; the box is as wide as the widest wrapped line
        // and one font height tall per line.
        linesOfMessageText = Util.getMultiLineText(message, messageFont, (getClientWidth() * 4 / 5), 0);
        int maxWidth = messageFont.stringWidth((String)linesOfMessageText.firstElement());
        int size = linesOfMessageText.size();
        for (int i = 0; i < size; i++) {
            int width = messageFont.stringWidth((String)linesOfMessageText.elementAt(i));
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        messageWidth = maxWidth;
        messageHeight = messageFont.getHeight() * size;
        // One row is long enough for either edge; for example, a 100 by 30 box gives rows of 100
        // and a buffer of 200 ints.
        int shadowLineLength = Math.max(messageWidth, messageHeight);
        messageShadow = null;
        messageShadow = new int[shadowLineLength * numOfShadowLines];
        for (int lineIndex = 0; lineIndex < numOfShadowLines; lineIndex++) {
            // alpha fades from 150 towards 0 for outer shadow lines
            int lineColor = 150 * (numOfShadowLines - lineIndex) / numOfShadowLines << 24;
            int i = lineIndex * shadowLineLength;
            for (int pixelIndex = 0; pixelIndex < shadowLineLength; pixelIndex++) {
                messageShadow[i + pixelIndex] = lineColor;
            }
        }
        // Serviced at once because the save methods go straight on to a long write on the same
        // thread.
        repaint();
        serviceRepaints();
    }
    
    /**
     * Splits on every occurrence of cut, but a piece containing Runnable (other than the first
     * piece) is held back and joined, without the separator, to the following pieces until one
     * without Runnable closes the group. For a;xRunnable;b;c with cut ; the result is a,
     * xRunnableb, c. Null input gives null, and an empty string or empty cut gives an array
     * holding only the input.
     */
    public static String[] splitString(String str, String cut) {
  	    	if (str == null) {
            return null;
        }
        if (str.equals("") || cut == null || cut.length() == 0) {
            return new String[]{str};
        }
        String sAll="";
        String  sResp="Runnable";
        String s="";
        Vector v = new Vector();
        int n = 0;
        int n1;
        n1=str.indexOf(cut, n);
        while (n1 != -1){
        	s=str.substring(n, n1);
        	sAll=sAll+s;
        	if(s.indexOf(sResp)==-1) {
        		v.addElement(sAll);
        		sAll = "";
        	}
        	else if(n==0)
        	{
        		v.addElement(sAll);
        		sAll = "";
        	}
        	
        	n = n1 + (cut.length());
            n1 = str.indexOf(cut, n);
        }
        v.addElement(str.substring(n));
        String[] newStr = new String[v.size()];
        for (int i = 0; i < newStr.length; i++) {
            newStr[i] = (String)v.elementAt(i);
        }
        return newStr;
    }
      
	    public String  sp(String str)
		{	
	    	return str;
		}
	
	   /**
	    * True only when both names are among byte, short, int, boolean and char;
	    * hoistVariableDeclarations treats such pairs as one type and does not rename them. Both
	    * arguments must be non-null.
	    */
	   public  boolean areIntCompatible (String type1,String type2)
	 		{
	 		if((type2.equals("byte")|| type2.equals("short")||type2.equals("int")|| "boolean".equals(type2)|| type2.equals("char") )&& (type1.equals("byte")|| type1.equals("short")||"boolean".equals(type1)|| type1.equals("int")|| type1.equals("char")   )) return true;
	 		else return false;
	 		}
   /**
    * Scans allText from index i for each occurrence of cut and walks the text before each match
    * backwards to find a type. The name runs from the character before cut, through cut and the
    * character after it, to any digits that follow. The type text is removed from the body. A name
    * whose type recorded in lvarNames differs and is not int-compatible gets a prefix made from
    * its new type. str1 starts the declaration block, str2 starts the body, and the result goes to
    * declaredBodyText.
    */
   public void hoistVariableDeclarations(String allText, String cut,int i,String str1,String str2) 
        {
        if (allText.equals("") || cut == null || cut.length() == 0) {
            return;
        }
        String str4=" " ;
    	String str3 = str1;
        String str5=" " ;
        String str6="";
    	int i1,k;
   	 	String typ="";
        int n = i;
        int n1;
        n1 = allText.indexOf(cut, n);
        String st;
        while(n1 != -1 )
        { 
        	str6=allText.substring(n, n1);
        	k=0;
        	char st1=' ',crep=' ';
            boolean tf=false;
            // Starts one character before the last, because the last character is the first
            // character of the name. Walking back over letters, digits, '_', '$' and brackets
            // leaves k on the start of the type; a '[' ends the type just after it unless a ']'
            // was passed since the last '['. For example, a segment ending in " int[]x" gives typ
            // int[], and one ending in " x" gives typ " ", which means no type.
            i1=str6.length()-2;
             while(i1>=0)
             	{
            	 st1 = str6.charAt(i1);
            	 if(st1==']')
            		 tf=true;
            	 if((st1 >= 'a' && st1 <= 'z') || (st1 >= '0' && st1 <= '9')||( st1 >= 'A' && st1 <= 'Z') || st1 == '_' || st1 == '$' ||st1 == '['  || st1 == ']'  )
            	 {
            	      k=i1;
            	 	 if(st1== '[' ) 
            		 {
            			 if(tf==false)
            			 {
            				 k=i1+1;
            				 break;
            				 }
            			 else{ 
            				 tf=false;
            				 }
            		 }
            	     i1--;
              	     continue;
            	 }
            	 else
            	 {
            		 if(k==0)
            			 k=i1;
            		 tf=false;
            	     break;
            	 }
                }
           	 int pos=0;
          	 st=allText.substring(n1 +cut.length()+1);
           	 // pos is the index of the first non-digit among five characters, counted from just
           	 // past the character after cut; if all five are digits it stays 0. At least five
           	 // characters must follow.
           	 for(int i6=0;i6<5;i6++)
           	 {
           		 crep = st.charAt(i6);
           		 if(!((crep >= '0' && crep <= '9')))
           		    {
           			 pos=i6;
           		     break;
           		     }
           	 }
          	 // For example, with l before cut and "123 " after it, the character 1 is always kept
          	 // and pos is 2, so the name is l followed by cut and 123.
          	 str5=allText.substring(n1 -1,n1 +cut.length()+1+pos);
           	 typ=str6.substring(k,str6.length()-1);	
           	 String repname="b";
           	 String neponal = (String)lvarNames.get(str5);

           	 // rename a variable that was already declared with an incompatible type
           	 if(!((neponal == null) || ("Without".equals(neponal)) ||(typ.equals(neponal))|| (areIntCompatible(neponal,typ))))
           	 {
           		 // Brackets become 's' because an identifier cannot contain them: a clash with
           		 // type int[] puts intss in front of the name.
           		 repname=typ.replace('[','s');
           		 repname=repname.replace(']','s');
           	 	 str5=repname+str5;
           	 }
           	// The type text is dropped from the body and replaced by a space and the name, which
           	// may now be renamed.
           	str6=str6.substring(0,k)+" "+str5;
             str4=str2+str6;
           	 neponal = (String)lvarNames.get(str5);
          	 // Only a name not yet recorded, and with a type found, gets a declaration indented by
          	 // ten spaces; recording it here keeps the same name from being declared twice.
          	 if(neponal == null && (!typ.equals(" "))) 
           	 {
          		    lvarNames.put(str5, typ); 
          		    str3=str1+"          "+typ+" "+str5+";\n";
               		System.out.println(typ +"2"+"="+ str5 +"\n" );
            }
           	// Resumes past the name so its digits are not matched again.
           	n=n1 +cut.length()+1+pos;
           	n1 = allText.indexOf(cut, n);
           	str1=str3;
           	str2=str4;
        }
        str4=str2+allText.substring(n);
        
        // The check looks at the whole body, not only its first line; on a match, the text up to
        // the first newline goes in front of str3.
        int i2=str4.indexOf("super");
        if(i2>=0)
        {
        	// keep the constructor's first line ahead of the declarations
        	i2=str4.indexOf("\n");
        	if(i2!=-1)
        	{
        		str3=str4.substring(0,i2)+str3;
                str4=str4.substring(i2);
        	}
        	
        }
    
       this.declaredBodyText = str3+str4;
    }	
    /**
     * Same scan as hoistVariableDeclarations, but records every name with its type in lvarNames,
     * overwriting earlier entries. These are the types hoistVariableDeclarations compares against.
     * The body without the types goes to untypedBodyText.
     */
    public void recordVariableTypes(String allText, String cut,String str2,int i,String str3)
    {
    if (allText.equals("") || cut == null || cut.length() == 0) {
        return;
    }
    int i1,k;
    char st1;
    String st;
    char crep=' ';
    boolean tf=false;
	String str5=" " ;
    String str4=str3;
    String typ="";
    int n = i;
    int n1 = allText.indexOf(cut, n);
    String str1;
    while(n1 != -1 )
    {
    	str1=allText.substring(n, n1);
    	k=0;
    	st1=' ';
        tf=false;
        i1=str1.length()-2;
         while(i1>=0)
         {
        	 st1 = str1.charAt(i1);
        	 if(st1==']')
        		 tf=true;
        	 if((st1 >= 'a' && st1 <= 'z') || (st1 >= '0' && st1 <= '9')||( st1 >= 'A' && st1 <= 'Z') || st1 == '_' || st1 == '$' ||st1 == '['  || st1 == ']'  )
        	 {
        	      k=i1;
        	 	 if(st1== '[' ) 
        		 {
        			 if(tf==false)
        			 {
        				 k=i1+1;
        				 break;
        				 }
        			 else{ 
        				 tf=false;
        				 }
        		 }
        	     i1--;
          	     continue;
        	 }
        	 else
        	 {
        		 if(k==0)
        			 k=i1;
        		 tf=false;
        	     break;
        	 }
            }
       	 int pos=0;
      	 st=allText.substring(n1 +cut.length()+1);
       	 for(int i6=0;i6<5;i6++)
       	 {
       		 crep = st.charAt(i6);
       		 if(!((crep >= '0' && crep <= '9')))
       		    {
       			 pos=i6;
       		     break;
       		     }
       	 }
      	 // Same name and type extraction as in hoistVariableDeclarations, so the keys stored here
      	 // match the ones it later looks up.
      	 str5=allText.substring(n1 -1,n1 +cut.length()+1+pos);
       	 typ=str1.substring(k,str1.length()-1);	
       	str1=str1.substring(0,k)+" "+str5;
         System.out.println(str1);
       	// A name with no type in front of it is stored with the type " ".
       	lvarNames.put(str5, typ); 
        str4=str3+str1;
    
        n=n1 +cut.length()+1+pos;
       	n1 = allText.indexOf(cut, n);
        str3=str4;
     }
     // Text after the last match is kept unchanged.
     str4=str4+allText.substring(n);
    untypedBodyText = str4;
    }
      
}
