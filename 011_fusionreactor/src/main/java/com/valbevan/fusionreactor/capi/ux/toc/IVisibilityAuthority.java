/*
 * Decides whether something is shown for a given role, edition, bundle edition and instance type.
 * Each nested authority tests a single condition and inverts its answer when built with negate set
 * to true. CompositeAuthority combines any number of them with logical AND. None of the shown
 * authorities reads the platformType argument.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.List;
import java.util.Vector;

public interface IVisibilityAuthority
{
  /**
   * A readable argument for the boolean constructors, as in new EnterpriseEditionAuthority( NEGATE
   * ), which makes that check pass only for non-Enterprise editions.
   */
  public static final boolean NEGATE = true;

  /**
   * Note the parameter naming: editionType has type EPlatformType while platformType has type
   * EBundleEditions; the implementations below test editionType for the edition checks.
   */
  public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
      instanceType );

  public static class EnterpriseEditionAuthority implements IVisibilityAuthority
  {
    private boolean negate = false;

    public EnterpriseEditionAuthority()
    {
    }

    public EnterpriseEditionAuthority( boolean negate )
    {
      this.negate = negate;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
        instanceType )
    {
      return negate ? !( editionType.isEnterprise() ) : editionType.isEnterprise();
    }
  }

  public static class UltimateEditionAuthority implements IVisibilityAuthority
  {
    private boolean negate = false;

    public UltimateEditionAuthority()
    {
    }

    public UltimateEditionAuthority( boolean negate )
    {
      this.negate = negate;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
        instanceType )
    {
      return negate ? !( editionType.isUltimate() ) : editionType.isUltimate();
    }
  }

  public static class FRAMEditionAuthority implements IVisibilityAuthority
  {
    private boolean negate = false;

    public FRAMEditionAuthority()
    {
    }

    public FRAMEditionAuthority( boolean negate )
    {
      this.negate = negate;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
        instanceType )
    {
      // Compares enum identity, so a null instanceType is simply not FRAM: the result is false, or
      // true when negated.
      return negate ? !( instanceType == EInstanceType.FRAM ) : instanceType == EInstanceType.FRAM;
    }
  }

  public static class InstanceAdministratorRoleMinimum implements IVisibilityAuthority
  {
    private boolean negate = false;

    public InstanceAdministratorRoleMinimum()
    {
    }

    public InstanceAdministratorRoleMinimum( boolean negate )
    {
      this.negate = negate;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
        instanceType )
    {
      // Calls a method on currentRole, so a null role throws NullPointerException instead of
      // returning a visibility answer.
      return negate ? !currentRole.isSufficientToAccess( Role.InstanceAdministrator ) :
          currentRole.isSufficientToAccess( Role.InstanceAdministrator );
    }
  }

  public static class AdministratorRoleMinimum implements IVisibilityAuthority
  {
    private boolean negate = false;

    public AdministratorRoleMinimum()
    {
    }

    public AdministratorRoleMinimum( boolean negate )
    {
      this.negate = negate;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType, EInstanceType
        instanceType )
    {
      return negate ? !currentRole.isSufficientToAccess( Role.Administrator ) :
          currentRole.isSufficientToAccess( Role.Administrator );
    }
  }

  public static class CompositeAuthority implements IVisibilityAuthority
  {
    /**
     * Authorities are evaluated in insertion order, and duplicates are kept and evaluated twice.
     */
    private final List< IVisibilityAuthority > authorities = new Vector< IVisibilityAuthority >();

    /**
     * Returns this so calls can be chained, e.g. new CompositeAuthority().add( a ).add( b ).
     */
    public CompositeAuthority add( IVisibilityAuthority authority )
    {
      authorities.add( authority );
      return this;
    }

    public boolean isVisible( Role currentRole, EPlatformType editionType, EBundleEditions platformType,
        EInstanceType instanceType )
    {
      // Stops at the first authority that returns false, so later ones are not consulted; an empty
      // composite returns true and therefore shows everything.
      for ( IVisibilityAuthority authority : authorities )
      {
        if ( !authority.isVisible( currentRole, editionType, platformType, instanceType ) )
        {
          return false;
        }
      }
      return true;
    }
  }
}
