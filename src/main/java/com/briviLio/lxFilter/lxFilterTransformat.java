/*
 * Wraps a native transform context whose handle, lxCntx, is created in the constructor and passed
 * to every setter; Destroy hands it to ntvDestroy and sets the handle to 0. The setters only
 * forward their values to native methods for mirroring, scale, rotation, roll and two kinds of
 * movement, several in both an absolute form and a Dx form. Content mode can be set from the enum
 * or as a raw int.
 */
package com.briviLio.lxFilter;

public class lxFilterTransformat extends lxFilter
{
	public enum ContentMode
	{
		ScaleToFill	,
        AspectFit	,
        AspectFill
	}
	
		public lxFilterTransformat()
		{
				// lxCntx is inherited from lxFilter and holds the handle returned by native code.
				lxCntx = ntvCreate();
		}
		public void Destroy()
		{
			ntvDestroy(lxCntx);
			// After this, any further setter call passes handle 0 to native code.
			lxCntx = 0;
		}
	
	
/**
 * ScaleToFill has no case, so it keeps the default 0. AspectFit sends 1 and AspectFill sends 2. A
 * null mode throws NullPointerException at the switch.
 */
public void setContentMode(ContentMode mode)
{
	int mod = 0;
	switch(mode)
	{
		case AspectFit:		mod = 1;break;
	case AspectFill:		mod = 2;break;
	}
	ntvSetContentMode(lxCntx,mod);
}
	public void setMirror( boolean mirror_hor ,  boolean mirror_vat)
	{
		ntvSetMirror(lxCntx,mirror_hor,mirror_vat);
	}
	
	public void setPtMove( float dx , float dy , float dz)
	{
		ntvSetPtMove(lxCntx,dx,dy,dz);
	}	
	public void setPtMoveDx( float dx , float dy , float dz)
	{
		ntvSetPtMoveDx(lxCntx,dx,dy,dz);
	}	
	
		public void setRoll( float roll )
		{
			ntvSetRoll(lxCntx,roll);
		}	
		public void setRotate( float rotate  )
		{
			ntvSetRotate(lxCntx,rotate);
		}	
		public void setRotateDx( float rotateDx  )
		{
			ntvSetRotateDx(lxCntx,rotateDx);
		}	
	public void setScale( float scale )
	{
		ntvSetScale(lxCntx,scale);
	}
	public void setScaleDx( float scaleDx ) 
	{
		ntvSetScaleDx(lxCntx,scaleDx);
	}
		
	public void setStMove( float sx , float sy )
	{
		ntvSetStMove(lxCntx,sx,sy);
	}	
	public void setStMoveDx( float s_dx , float s_dy )
	{
		ntvSetStMoveDx(lxCntx,s_dx,s_dy);
	}
	
	public void turnMirror( boolean mirror_hor ,  boolean mirror_vat)
	{
		ntvTurnMirror(lxCntx,mirror_hor,mirror_vat);
	}
	

		
		
/**
 * The int is passed unchecked, so values other than 0, 1 and 2 reach native code as given.
 */
public void setContentMode(int mode)
{
	ntvSetContentMode(lxCntx,mode);
}

private native void ntvSetMirror( long  cntx ,  boolean  mirror_hor ,  boolean  mirror_vat);
private native void  ntvSetScale( long  cntx , float  value);
private native void  ntvSetScaleDx( long  cntx , float  value);
private native void  ntvSetStMove( long  cntx , float  value_sx , float  value_sy);
private native void  ntvSetStMoveDx( long  cntx , float  value_dx , float  value_dy);

private native void  ntvSetRoll( long  cntx , float  value);
private native void  ntvSetRotate( long  cntx , float  value);
private native void  ntvSetRotateDx( long  cntx , float  value);



	private native void  ntvSetPtMove( long  cntx , float  value_x , float  value_y , float  value_z);
	private native void  ntvSetPtMoveDx( long  cntx , float  value_x , float  value_y , float  value_z);

	private native long  ntvCreate();
	private native void  ntvDestroy(long cntx);
	private native void  ntvTurnMirror( long  cntx ,  boolean  mirror_hor ,  boolean  mirror_vat);
	private native void  ntvSetContentMode( long  cntx ,  int mode);
	
}
