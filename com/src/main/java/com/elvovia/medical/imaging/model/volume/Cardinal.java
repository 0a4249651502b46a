/*
 * Interactive applet that draws a smooth curve through user-placed control points as a chain of
 * cubic Bezier segments. init reads the size and points from applet parameters, precomputes the
 * four cubic Bernstein weights at 26 steps and renders once. After that, the mouse handlers edit
 * the points or the tension Al and call drawSpline, which redraws everything into the off-screen
 * image that paint copies to the screen. Control points live in Px/Py at indices 1..n, with y
 * measured upward from the bottom. Indices 0 and n+1 hold mirrored end points that drawSpline
 * recomputes before each curve.
 */
package com.elvovia.medical.imaging.model.volume;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;

public class Cardinal extends Applet
        implements MouseMotionListener,MouseListener
{
    Image buffImage;
    Graphics buffGraphics;
    /**
     * n is the number of control points, and n1 = n+1 and n2 = n+2 bound the arrays. h1 = h-1
     * flips y so that 0 is the bottom row.
     */
    int    n=3,n1,n2,w,h,h1;
    double[]Px,Py;

    /**
     * Cubic Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3, sampled at 26 values of t.
     */
    double[]B0,B1,B2,B3;
    /**
     * Tension divisor: the inner Bezier control points sit 1/Al of the neighbour chord away from
     * each point, so the default 6 gives the Catmull-Rom curve. Dragging in the right-hand strip
     * sets it within 0..12.
     */
    double Al=6.;

    public void init()
    {
        String s;
        // The width and height parameters are required, because a missing one makes parseInt
        // throw.
        w=Integer.parseInt(getParameter("width"));
        h=Integer.parseInt(getParameter("height"));
        h1=h-1;

        s=getParameter("N");
        if(s!=null){n=Integer.parseInt(s);}
        n1=n+1; n2=n+2;
        
        Px=new double[n2]; Py=new double[n2];

        // pts is a whitespace-separated list of 2N fractions in the order x1 y1 x2 y2 and so on,
        // scaled by the applet size; with w=200, 0.5 gives x=100. Too few tokens make nextToken
        // throw NoSuchElementException.
        s=getParameter("pts");
        if (s!=null)
        {
            StringTokenizer t=new StringTokenizer(s);
            for (int i=0;i<n;i++)
            {
                Px[i+1]=w*Double.valueOf(t.nextToken()).doubleValue();
                Py[i+1]=h*Double.valueOf(t.nextToken()).doubleValue();
            }
        }
        else
        {
            Px[1]=0.2*w; Px[2]=0.5*w; Px[3]=0.8*w;
            Py[1]=0.2*h; Py[2]=0.8*h; Py[3]=0.8*h;
        }
        
        B0=new double[26];B1=new double[26];
        B2=new double[26];B3=new double[26];

        double u,t=0.;
        // t advances by 0.04, so j=0 gives t=0 (pure B0) and j=25 gives t of about 1 (B3
        // dominant).
        for (int j=0;j<26;j++)
        {
        	u=1.-t;
        	double uu=u*u, tt=t*t;
            B0[j]=u*uu; B1[j]=3.*t*uu; B2[j]=3.*tt*u; B3[j]=t*tt;
            t+=0.04;
        }

        // drawSpline paints into this off-screen image, and paint only copies it.
        buffImage=createImage(w,h);
        buffGraphics=buffImage.getGraphics();

        setBackground(Color.white);
        buffGraphics.clearRect(0,0,w,h);
        addMouseMotionListener(this);
        addMouseListener(this);
        drawSpline();
    }
    public void destroy()
    {
        removeMouseMotionListener(this);
        removeMouseListener(this);
    }
    public void mouseMoved(MouseEvent e){} 
    public void mouseClicked(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mousePressed(MouseEvent e)
    {
        // Mouse y is flipped to the bottom-up convention and clamped to 0..h1. x is capped at w-15
        // so that inserted points stay left of the tension strip.
        int x=e.getX(),y=h1-e.getY(),k;
        if (y<0)y=0; if(y>h1)y=h1;
        if(x>w-15)x=w-15;
        // Ctrl removes the nearest point by shifting the later ones down, while the arrays keep
        // their length. With Ctrl and Shift both held, the removal runs first and the insertion
        // then uses the reduced list.
        if(e.isControlDown())
        {
            k=getPoint(x,y);
            for(int i=k;i<n;i++)
            {
                Px[i]=Px[i+1];
                Py[i]=Py[i+1];
            }
            n2--;n1--;n--;
            drawSpline(); repaint();
        }

        // Shift inserts the click right after the nearest point. For example, with points 1..3 and
        // point 2 nearest, k=3, the old point 3 moves to 4 and the click becomes point 3. Slot 0
        // of the new arrays stays 0 until drawSpline recomputes it.
        if(e.isShiftDown()){
                k=getPoint(x,y);
                k++;
                n++;n1++;n2++;
                double[]Pxx=new double[n2];
                double[]Pyy=new double[n2];

                for(int i=1;i<k;i++)
                { 
                    Pxx[i]=Px[i];
                    Pyy[i]=Py[i];
                }
                for(int i=k;i<n1;i++)
                { 
                    Pxx[i+1]=Px[i];
                    Pyy[i+1]=Py[i];
                }
                Px=Pxx;
                Py=Pyy;
                Px[k]=x; 
                Py[k]=y;
                drawSpline();
                repaint();
            }
    }
    public void mouseDragged(MouseEvent e)
    {
        int k,x=e.getX(),y=h1-e.getY();
        if (y<0)y=0; if(y>h1)y=h1;
        // Past w-15 the drag sets the tension instead of moving a point. Only x >= w-10 counts,
        // and y maps linearly to Al = 12*y/h1, so mid-height gives the default 6.
        if(x>w-15)
        {
        	if(x<w-10)return; 
        	Al=12.*y/h1;} else{
                if(x<0)x=0;
                // The nearest point follows the cursor, so during a drag another point is taken
                // over once it becomes closer.
                k=getPoint(x,y);
                Px[k]=x; Py[k]=y;
        }
        drawSpline(); repaint();
    }
    /**
     * Linear search over points 1..n by squared distance; ties keep the lower index, and 1 is
     * returned when no point is nearer than 1e10.
     */
    public int getPoint(int x,int y){
        int k=1;
        double t,tm=1.e10;
        for(int i=1;i<n1;i++)
        {
        	double dx=x-Px[i];
        	double dy=y-Py[i];
            t=dx*dx+dy*dy;

            if(t<tm)
            {
                tm=t;
                k=i;
            }
        }
        return k;
    }

    public void drawSplineOld()
    {
        int x,y,x0,x1,y0,y1;

        buffGraphics.clearRect(0,0,w,h);

        buffGraphics.setColor(Color.blue);
        for(int i=1;i<n1;i++)
        { 
            x=(int) Px[i];y=h1-(int) Py[i];
            buffGraphics.drawRect(x-1,y-1,3,3);
        }

        x0=x1=(int) Px[1]; 
        y0=y1=h1-(int) Py[1];
        for(int i=2;i<n1;i++)
        { 
            x=(int) Px[i];y=h1-(int) Py[i];
            buffGraphics.drawLine(x0,y0,x,y);
            x0=x; y0=y;
        }
        buffGraphics.setColor(Color.red);
        buffGraphics.drawRect(w-7,h1-(int)(h1*Al/12.),5,5);

        Px[0]=Px[1]-(Px[2]-Px[1]);
        Py[0]=Py[1]-(Py[2]-Py[1]);
        Px[n1]=Px[n]+(Px[n]-Px[n-1]);
        Py[n1]=Py[n]+(Py[n]-Py[n-1]);  

        // the curve starts again at the first control point
        for(int i=1;i<n;i++)
        {
            for(int j=0;j<26;j++)
            {
                x=(int)(B0[j]*Px[i]+
                        B1[j]*(Px[i]+(Px[i+1]-Px[i-1])/Al)+
                        B2[j]*(Px[i+1]-(Px[i+2]-Px[i])/Al)+
                        B3[j]*Px[i+1]);
                y=h1-(int)(B0[j]*Py[i]+
                        B1[j]*(Py[i]+(Py[i+1]-Py[i-1])/Al)+
                        B2[j]*(Py[i+1]-(Py[i+2]-Py[i])/Al)+
                        B3[j]*Py[i+1]);
                buffGraphics.drawLine(x1,y1,x,y);
                x1=x;y1=y;
            }
        }
    }

    public void drawSpline()
    {
        int x,y,x0,x1,y0,y1;
        // tension taken from Al
        double alpha=Al;

        buffGraphics.clearRect(0,0,w,h);

        buffGraphics.setColor(Color.blue);
        for(int i=1;i<n1;i++)
        { 
            x=(int) Px[i];y=h1-(int) Py[i];
            buffGraphics.drawRect(x-1,y-1,3,3);
        }

        x0=x1=(int) Px[1]; 
        y0=y1=h1-(int) Py[1];
        for(int i=2;i<n1;i++)
        { 
            x=(int) Px[i];y=h1-(int) Py[i];
            buffGraphics.drawLine(x0,y0,x,y);
            x0=x; y0=y;
        }
        buffGraphics.setColor(Color.red);
        // Tension marker, drawn at mid-height for Al=6 and at the top for Al=12.
        buffGraphics.drawRect(w-7,h1-(int)(h1*alpha/12.),5,5);

        // Mirrored end points: P0 = P1 - (P2 - P1) and P(n+1) = Pn + (Pn - P(n-1)), so the end
        // segments take their tangents from the first and last chords. This needs n >= 2.
        Px[0]=Px[1]-(Px[2]-Px[1]);
        Py[0]=Py[1]-(Py[2]-Py[1]);
        Px[n1]=Px[n]+(Px[n]-Px[n-1]);
        Py[n1]=Py[n]+(Py[n]-Py[n-1]);  

        // the curve starts again at the first control point
        for(int i=1;i<n;i++)
        {
            for(int j=0;j<26;j++)
            {
                // Segment i runs from P_i to P_(i+1), with inner Bezier points P_i + (P_(i+1) -
                // P_(i-1))/alpha and P_(i+1) - (P_(i+2) - P_i)/alpha. At j=0 the point equals P_i,
                // so each line continues from where the previous segment ended.
                x=(int)(B0[j]*Px[i]+
                        B1[j]*(Px[i]+(Px[i+1]-Px[i-1])/alpha)+
                        B2[j]*(Px[i+1]-(Px[i+2]-Px[i])/alpha)+
                        B3[j]*Px[i+1]);
                y=h1-(int)(B0[j]*Py[i]+
                        B1[j]*(Py[i]+(Py[i+1]-Py[i-1])/alpha)+
                        B2[j]*(Py[i+1]-(Py[i+2]-Py[i])/alpha)+
                        B3[j]*Py[i+1]);
                buffGraphics.drawLine(x1,y1,x,y);
                x1=x;y1=y;
            }
        }
    }

    public void paint(Graphics g)
    {
        g.drawImage(buffImage,0,0,this);
        // The status line shows Al/3, so the default tension reads 2.0.
        showStatus("alpha= "+(float)(Al/3.));
    }

    /**
     * Skips the default background clear, so each repaint copies the finished image without
     * flicker.
     */
    public void update(Graphics g){paint(g);}
}
