/*
 * Holds a BigDecimal amount with a reference to its MeasureUnit and a MathContext built from the
 * unit's precision. The public constructors round their input to the unit's scale. Each arithmetic
 * method computes under the shared MathContext and hands the result to the protected constructor,
 * which rescales it and keeps the same unit reference and context. No method changes the amount
 * after construction, and the transient context must be restored with setContext after
 * deserialization.
 */
package com.elvovia.noah.domain.common;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.entities.ref.EntityRef;

import java.math.BigDecimal;
import java.math.MathContext;

public class SimpleMeasuredValue
    implements MeasuredValue             
{
    private static final long serialVersionUID = -1243324132931512727L;
    /**
     * getUnit resolves the unit from this reference through the current context on each call, and
     * every arithmetic result shares the same reference.
     */
    EntityRef<MeasureUnit> measureUnitRef;

    /**
     * Built from a precision only, so its rounding mode is HALF_UP; a unit precision of 0 makes it
     * unlimited.
     */
    MathContext mctx;

    BigDecimal value;

    transient NoahContext ctx;

    /**
     * Every arithmetic method wraps its result through this constructor. It reports a missing or
     * unresolvable reference through handleException with code JFX0014. It then rescales with
     * HALF_UP, so 1.005 at scale 2 becomes 1.01, but it does not reapply precision.
     */
    protected SimpleMeasuredValue( NoahContext ctx, 
                         BigDecimal bdValue, 
                         EntityRef<MeasureUnit> unitRef,
                         MathContext mctx ) 
        throws NoahException
    {
        if( unitRef == null )
        {
            ctx.handleException( "JFX0014", new String[]{ "unit" } );
        }

        MeasureUnit unit = unitRef.get( ctx );

        if( unit == null )
        {
            ctx.handleException( "JFX0014", new String[]{ "unit" } );
        }

        this.measureUnitRef = unitRef;
        this.mctx = mctx;

        // value is exact to the depth of its unit's scale
        //
        int scale = unit.getScale( ctx );
        value = bdValue.setScale( scale, mctx.getRoundingMode() );

        this.ctx = ctx;

    }


    public SimpleMeasuredValue( NoahContext ctx, MeasureUnit unit ) throws NoahException
    {
        this( ctx, 0, unit );
    }

    public SimpleMeasuredValue( NoahContext ctx, int intVal, MeasureUnit unit )
        throws NoahException
    {
        if( unit == null )
        {
            ctx.handleException( "JFX0014", new String[]{ "unit" } );
        }

        this.measureUnitRef = new EntityRef<MeasureUnit>( ctx, unit );
        this.mctx = new MathContext( unit.getPrecision( ctx ) );

        int scale = unit.getScale( ctx );
        // Both this conversion and the rebuild below round to the unit's precision. With precision
        // 3 and scale 2, the input 123 becomes unscaled 12300, which is rounded back to 123 at
        // scale 0.
        BigDecimal bdValue = new BigDecimal( intVal, mctx );
        
        // Get rid of any fractional digits depending upon the scale
        // of the unit.
        //
        bdValue = bdValue.movePointRight( scale );
        // For example, 7 at scale 2 gives 700, stored as 7.00.
        value = new BigDecimal( bdValue.toBigInteger(), 
                                scale, 
                                mctx 
                              );

        this.ctx = ctx;
    }

    public SimpleMeasuredValue( NoahContext ctx, double dblVal, MeasureUnit unit )
        throws NoahException
    {
        if( unit == null )
        {
            ctx.handleException( "JFX0014", new String[]{ "unit" } );
        }

        MathContext mctx = new MathContext( unit.getPrecision( ctx ) );
        
        this.measureUnitRef = new EntityRef<MeasureUnit>( ctx, unit );
        this.mctx = mctx;

        int scale = unit.getScale( ctx );
        // The double's exact binary expansion is first cut to precision digits, so 0.1 enters as a
        // long expansion before the scale rounding below.
        BigDecimal bdValue = new BigDecimal( dblVal, mctx );
  
        // Get rid of any fractional digits depending upon the scale
        // of the unit, rounding half up: 2.25 at scale 1 gives 2.3,
        // and -2.25 gives -2.3.
        //
        value = MathTools.round( bdValue, mctx.getPrecision(), scale );

        this.ctx = ctx;
    }


    public SimpleMeasuredValue( NoahContext ctx, BigDecimal value, MeasureUnit unit )
        throws NoahException
    {
        if( unit == null )
        {
            ctx.handleException( "JFX0014", new String[]{ "unit" } );
        }
        
        MathContext mctx = new MathContext( unit.getPrecision( ctx ) );

        this.measureUnitRef = new EntityRef<MeasureUnit>( ctx, unit );
        this.mctx = mctx;
        // HALF_UP rounding turns 2.345 at scale 2 into 2.35; precision is not applied here.
        this.value = value.setScale( unit.getScale( ctx ), mctx.getRoundingMode() );
        this.ctx = ctx;
    }

    @Override
    public void setContext( final NoahContext ctx )
    {
        this.ctx = ctx;
    }

    @Override
    public BigDecimal getValue() throws NoahException
    {
        return value;
    }

    @Override
    public MeasureUnit getUnit() throws NoahException
    {
        return measureUnitRef != null ? measureUnitRef.get( ctx ) : null;
    }

    /**
     * The sum is rounded to precision by mctx and then to the unit's scale, so 1.25 + 2.5 gives
     * 3.75.
     */
    @Override
    public MeasuredValue add( final MeasuredValue oprd ) throws NoahException
    {
        // the operands are assumed to have the same unit unless its proved otherwise
        //
        BigDecimal sum = value.add( oprd.getValue(), mctx );

        // create a new very measure
        //
        return new SimpleMeasuredValue( ctx, sum, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue add( final BigDecimal value ) throws NoahException
    {
        BigDecimal sum = this.value.add( value, mctx );
        return new SimpleMeasuredValue( ctx, sum, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue subtract( final MeasuredValue oprd )
        throws NoahException
    {
        // the operands are assumed to have the same unit unless its proved otherwise
        //
        BigDecimal difference = value.subtract( oprd.getValue(), mctx );

        // create a new very measure
        //
        return new SimpleMeasuredValue( ctx, difference, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue subtract( final BigDecimal value ) throws NoahException
    {
        BigDecimal difference = this.value.subtract( value, mctx );
        return new SimpleMeasuredValue( ctx, difference, measureUnitRef, mctx );
    }

    /**
     * The operand's unit is ignored. 1.25 × 1.25 = 1.5625 is rounded to 1.56 at scale 2.
     */
    @Override
    public MeasuredValue multiply( final MeasuredValue oprd ) throws NoahException
    {
        BigDecimal product = value.multiply( oprd.getValue(), mctx );
        return new SimpleMeasuredValue( ctx, product, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue multiply( final BigDecimal value ) throws NoahException
    {
        BigDecimal product = this.value.multiply( value, mctx );
        return new SimpleMeasuredValue( ctx, product, measureUnitRef, mctx );
    }

    /**
     * A zero divisor makes BigDecimal throw ArithmeticException. With precision 5 and scale 2,
     * 10.00 / 3 gives 3.3333 and then 3.33. With precision 0, a non-terminating quotient throws.
     */
    @Override
    public MeasuredValue divide( final MeasuredValue oprd ) throws NoahException
    {
        BigDecimal quotient = value.divide( oprd.getValue(), mctx );
        return new SimpleMeasuredValue( ctx, quotient, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue divide( final BigDecimal value ) throws NoahException
    {
        BigDecimal quotient= this.value.divide( value, mctx );
        return new SimpleMeasuredValue( ctx, quotient, measureUnitRef, mctx );
    }

    @Override
    public MeasuredValue abs() throws NoahException
    {
        BigDecimal absVal = value.abs( mctx );
        return new SimpleMeasuredValue( ctx, absVal, measureUnitRef, mctx );
    }

    /**
     * Compares amounts only, ignoring unit and scale, so 2.0 equals 2.00, and a null amount sorts
     * first. The checked exception from getValue is wrapped because compareTo cannot declare it.
     */
    @Override
    public int compareTo( final MeasuredValue other )
    {
        int result;

        BigDecimal otherValue = null;
        try
        {
            otherValue = other.getValue();
        }
        catch( Exception e )
        {
            throw new RuntimeException( e );
        }

        if( value == null )
        {
            result = otherValue != null ? -1 : 0;
        }
        else
        {
            result = otherValue != null ?  value.compareTo( otherValue ) : 1;
        }

        return result;

    }

    /**
     * The copy is shallow and shares the reference, MathContext, amount and context. Because
     * MeasuredValue extends Cloneable, Object.clone does not throw here.
     */
    @Override
    public SimpleMeasuredValue clone()
    {
        try
        {
            return (SimpleMeasuredValue)super.clone();
        }
        catch( Exception e )
        {
            throw new InternalError( "SimpleMeasuredValue.clone()" );
        }
    }


    /**
     * Shows the amount without its unit, possibly in scientific form such as 1.2E+2.
     */
    @Override
    public String toString()
    {
        return value.toString();
    }

}
